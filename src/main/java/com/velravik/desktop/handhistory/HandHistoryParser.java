/*
 * Reads text hand histories, splits them into one block of lines per game, and turns each block
 * into a validated Hand2 that is added to a HandList2. Each line is tried against named
 * RegexExtractor objects kept in a map; their groups feed a HandRecord. buildHand then replays
 * that record into a HandState, street by street, and checks that blinds, actions, winnings and
 * rake balance. Subclasses supply the patterns and date formats in setup(), which the constructor
 * calls after registerPatterns(). parseHand, parseLine and buildHand share currentLine,
 * handBuilder, game and parseFailed, so one instance handles one hand at a time.
 */
package com.velravik.desktop.handhistory;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.stats.GameTranscript;
import com.velravik.desktop.stats.Hand2;
import com.velravik.desktop.stats.HandList2;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.LegacyTextFiles;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base class for the hand history parsers
 *
 */
public abstract class HandHistoryParser
{
  // the pattern for a word string that does not contain a space character
  protected String wordPattern = "(\\S+)";
  // the pattern for a number, can contain a ',' for the thousands or a '.'
  // as the decimal separator.
  protected final String numberPattern = "[\\d\\.,]+";

  /**
   * Hands accepted by parseToFiles; this list is only appended to, so it grows across calls on the
   * same instance.
   */
  private HandList2 games;
  /**
   * Size of the header window that detect slides over the input and that parseHeader joins from
   * the start of a game block.
   */
  private static final int HEADER_LINES = 5;
  /** the line that is currently being parsed */
  protected String currentLine;

  /** the game that is being parsed */
  protected HandRecord handBuilder;

  /** the game state that is built from the parsed hand */
  protected HandState game;

  /** time stamps are handled here */
  protected SimpleDateFormat dateFormat;

  /** fall back SimpleDateFormat, used after removing the word at dateOffset */
  protected SimpleDateFormat fallbackDateFormat;
  /**
   * Index of the space-separated word that removeWord drops before fallbackDateFormat is tried.
   */
  protected int dateOffset;
  
  /** the current Button seat */
  protected int buttonSeat = 0;

  /** the name of the poker game */
  protected String gameName;

  /** the name of the poker site */
  protected String siteName;

  /** the version of the parser, this can change on a parser by parser basis */
  protected String version = "0.1";

  /** the details for the parser, this can change on a parser by parser basis */
  protected String details = "there are no details for this parser";

  /** used to determined if a game failed to parse */
  protected boolean parseFailed;

  /**
   * Name to RegexExtractor map, filled by registerPatterns; every getMatcher lookup reads from
   * here.
   */
  protected HashMap matchers = new HashMap(32);
  /** the number of times each error has happened during the parsing  */
  protected HashMap errorCounts = new HashMap(10);

  // a list of acceptable actions and ones that have fixed amounts
  protected ArrayList actionMatchers;
  /**
   * Built on first use by getShownMatchers, like actionMatchers and failMatchers.
   */
  protected ArrayList shownMatchers;

  // a list of regexp strings that can be used to signal a fail
  protected ArrayList failMatchers;

  /**
   * if set to true, the hand record returns uncalled bets and the game state
   * is put into strict mode before the results are checked.
   */
  protected boolean strictMode;

  /**
   * Number of hands of more than 10 lines that parseHand rejected during parseToFiles.
   */
  private int errorCount = 0;
  /**
   * Set only on the second parser inside isHandSupported, so that its buildHand neither builds a
   * Hand2 nor starts another round-trip check.
   */
  private boolean recordDisabled = false;

  /**
   * Message of the most recent aborting error; parseToFiles writes it above a failed hand in the
   * fail file.
   */
  private String lastError;
  /**
   * Characters consumed by the latest readGameLines call, counting one extra per line for its
   * terminator; reset at the start of each call.
   */
  private long bytesRead ;

  /** sets up the patterns and formats of the concrete parser */
  abstract void setup();

  /**
   * reads through the first lines of the reader until one of the parsers
   * recognises the header; the reader is then reset to where it started
   * @param reader
   * @return the matching parser or null
   */
  public static HandHistoryParser detect(BufferedReader reader)
  {

    // A fresh instance of every parser is created so each one's header_id extractor can be tried
    // against the same window.
    HandHistoryParser parsers[] = createParsers();

    // Sliding window holding at most the last HEADER_LINES lines read.
    ArrayList headerList = new ArrayList();
    try
    {
      // Marks the start so reset() can rewind and the chosen parser sees the header lines again; a
      // BufferedReader can only reset while no more than the given number of characters has been
      // read since the mark.
      reader.mark(9096);

      // assume that 100 lines is enough to find the header line
      int maxHeaderSearchSize = 100;
      for (int search = 0; search < maxHeaderSearchSize; search++)
      {
        // The oldest line is dropped before the new one is added, keeping the window at five
        // lines.
        if (headerList.size() >= HEADER_LINES)
        {
          headerList.remove(0);
        }

        String line = reader.readLine();
        headerList.add(line);

        // The window is joined with a leading newline and a newline after each line, e.g. lines A
        // and B give "\nA\nB\n", so header patterns can span lines.
        String headerLines = "\n";
        for (int i = 0; i < headerList.size(); i++)
        {
          headerLines += headerList.get(i) + "\n";
        }


        // End of input before any parser matched: null is returned and the reader is not rewound.
        if (line == null)
          return null;

        // search for a matching parser, if there is one, return
        for (int i = 0; i < parsers.length; i++)
        {
          // Parsers are tried in createParsers order and the first match wins.
          if (parsers[i].getMatcher("header_id").matches(headerLines))
          {
            reader.reset();
            return parsers[i];
          }
        }
      }
    }
    catch (IOException e)
    {
      // An IOException is printed and the method falls through to null.
      e.printStackTrace();
    }
    return null;
  }

  public static HandHistoryParser[] createParsers()
  {
    // all available parsers, in the order they are tried

    int sectionIndex = 0;
    // The array length must equal the number of parsers stored below, since detect walks the whole
    // array.
    HandHistoryParser parsers[] = new HandHistoryParser[5];
    parsers[sectionIndex++] = new VelraVikFormat();
    parsers[sectionIndex++] = new PartyPokerLegacyFormat();
    parsers[sectionIndex++] = new PartyPokerFormat();
    parsers[sectionIndex++] = new PokerStarsParser();
    parsers[sectionIndex++] = new ParadisePokerHandParser();

    return parsers;
  }

  /**
   * registerPatterns runs before setup so every named extractor already exists when setup runs;
   * because setup is called from this constructor, fields with initializers in a subclass are
   * assigned only after setup returns.
   */
  public HandHistoryParser()
  {
    games = new HandList2();
    registerPatterns();
    setup();
  }

  /**
   * parses all the games of the reader without writing pass/fail files.
   */
  public void parse(BufferedReader reader)
  {
    // A null folder name keeps parseToFiles from opening any pass or fail file.
    parseToFiles(reader, null);
  }

  /**
   * read in the file. there will be a list of games that can be called with getGames().
   * In debug mode the passed and failed hands are also written to files.
   * @param reader
   */
  public void parseToFiles(BufferedReader reader, String parseErrorFolder)
  {
    BufferedWriter writerPass = null;
    BufferedWriter writerFail = null;
    ArrayList gameLines = null;

    try
    {
      // Pass and fail files are written only when a folder name is given and debug mode is on;
      // they are named from the working folder plus "pass-" or "fail-" plus that name.
      if (parseErrorFolder != null)
      {
        if (Messages.isDebugMode())
        {
          writerPass = new BufferedWriter(LegacyTextFiles.newWriter(new File(Messages.getWorkingFolder() +"pass-" + parseErrorFolder)));
          writerFail = new BufferedWriter(LegacyTextFiles.newWriter(new File(Messages.getWorkingFolder() +"fail-" + parseErrorFolder)));
        }
      }


      BufferedWriter writer = null;
      // Each iteration handles one game block; readGameLines returns null once no further game has
      // started.
      while ((gameLines = readGameLines(reader)) != null)
      {
        // filter out the games that are 10 lines or less
        if (gameLines.size() > 10)
        {

          // Blocks of 10 lines or fewer never reach parseHand and are neither counted as errors
          // nor written.
          Hand2 game = parseHand(gameLines);
          if (game != null)
          {
            // add the game if it is valid
            games.addHand(game);

            writer = writerPass;
          }
          else
          {
            // mark the failed hand with its error
            gameLines.add(0, "### " + lastError);

            // Counts only hands that reached parseHand and were rejected.
            errorCount++;

            writer = writerFail;
          }

          // Without debug files both writers are null, so nothing is written.
          if (writer == null)
            continue;


          Iterator iterator = gameLines.iterator();
          while (iterator.hasNext())
          {
            // Lines are written with CRLF endings whatever the platform.
            writer.write(iterator.next() + "\r\n");
          }
        }
      }
      if (writerPass != null)
        writerPass.close();

      if (writerFail != null)
        writerFail.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public HandList2 getGames()
  {
    return games;
  }

  /**
   * Maps each aborting error message to the number of times it occurred; messages that embed names
   * or amounts get separate entries.
   */
  public HashMap getErrorCounts()
  {
    return errorCounts;
  }

  /**
   * Failed hands counted by parseToFiles, as opposed to the per-message counts in errorCounts.
   */
  public int getErrorCount()
  {
    return errorCount;
  }

  public String getGameName()
  {
    return gameName;
  }

  public String getSiteName()
  {
    return siteName;
  }

  public String getVersion()
  {
    return version;
  }

  public String getDetails()
  {
    return details;
  }

  /**
   * return yes, no, limit only, no limit only
   */
  public String ringLimitType()
  {
    // The answer depends only on whether the fixed-limit and no-limit ring extractors have
    // patterns; for example, only the fixed-limit one gives "limit only". Pot-limit extractors are
    // not consulted.
    String result = "no";
    if (getMatcher("game_fix_limit_ring").hasPatterns() &&
        getMatcher("game_no_limit_ring").hasPatterns())
    {
      result = "yes";
    }
    else
      if (getMatcher("game_fix_limit_ring").hasPatterns())
      {
        result = "limit only";
      }
      else
        if (getMatcher("game_no_limit_ring").hasPatterns())
        {
          result = "no limit only";
        }
    return result;
  }

  /**
   * return yes, no, limit only, no limit only
   */
  public String tourneyLimitType()
  {
    // Same decision as ringLimitType, made from the two tournament extractors.
    String result = "no";
    if (getMatcher("game_fix_limit_tourney").hasPatterns() &&
        getMatcher("game_no_limit_tourney").hasPatterns())
    {
      result = "yes";
    }
    else
      if (getMatcher("game_fix_limit_tourney").hasPatterns())
      {
        result = "limit only";
      }
      else
        if (getMatcher("game_no_limit_tourney").hasPatterns())
        {
          result = "no limit only";
        }
    return result;
  }

  public int getButtonSeat()
  {
    return buttonSeat;
  }

  /**
   * maps a seat id from the parser to a game seat, offset by the button seat
   * @param seatId
   * @return
   */
  private int rotateSeat(int seatId)
  {
    // Maps a parser seat to a game seat; with buttonSeat 0, seat 3 gives (3 + 0 - 1) % 10 = 2 and
    // seat 10 gives 9. Java's % keeps the sign, so a sum below 1 gives a negative seat.
    return (seatId + buttonSeat - 1) % 10;
  }

  private int nextSeat(int seatId)
  {
    // Maps a game seat back to an index into the players array, with no wrap; with buttonSeat 0 it
    // undoes rotateSeat, e.g. game seat 2 gives index 3 and rotateSeat(3) is 2.
    return seatId + buttonSeat + 1;
  }

  private boolean isValidSeat(int seatId)
  {
    // Seats 1 to 10 inclusive are accepted.
    return (seatId <= 10 && seatId > 0);
  }

  /**
   * Per-hand state is reset here: a new HandRecord named after the game, strict mode passed on,
   * and the failure flag cleared.
   */
  public Hand2 parseHand(ArrayList gameLines)
  {
    currentLine = null;

    handBuilder = new HandRecord();
    handBuilder.setSite(getGameName());
    handBuilder.setReturnUncalled(strictMode);
    parseFailed = false;

    // The first HEADER_LINES lines are matched as one block here, then matched again one by one in
    // the loop below.
    parseHeader(gameLines);

    Iterator iterator = gameLines.iterator();
    while ((iterator.hasNext()))
    {
      currentLine = (String) iterator.next();

      // parseLine returns false on the end_of_game line, so any later lines in the block are
      // ignored.
      if (!parseLine())
        return buildHand();
    }

    return buildHand();
  }

  /**
   * The |= operator evaluates every matcher group on each line, so one line can feed several
   * groups and any hit counts as a match.
   */
  private boolean parseLine()
  {
    boolean success = false;
    success |= matchPlayers();
    success |= matchTableInfo();
    success |= matchGameType();
    success |= matchButtons();
    success |= matchCards();
    success |= matchResults();
    success |= matchAmounts();
    success |= matchInfo();

    // A fail line has already set parseFailed through error(..., true); returning true keeps
    // reading, and buildHand later returns null.
    if (matchFailLines())
    {
      // the hand is already marked as failed
      return true;
    }

    // An unmatched line is only logged; it does not fail the hand.
    if (!success)
    {
      reportError("line no match");
    }

    // Continues until end_of_game matches.
    return !matchEndOfGame();
  }

  /**
   * Replays the HandRecord into a new HandState: stakes and seats, compulsory blinds, extra
   * blinds, then up to four streets, followed by per-player balance checks, rake and an optional
   * debug round trip. Any aborting error yields null.
   */
  private Hand2 buildHand()
  {
    if (handBuilder == null)
    {
      error("game is null", true);
      return null;
    }

    // parseFailed covers every aborting error raised while lines were matched, including fail
    // lines.
    if (parseFailed)
      return null;

    if (!handBuilder.isValid())
    {
      error(handBuilder.getErrors(), true);

      return null;
    }

    game = new HandState();
    // The third stake is twice the big blind, e.g. blinds 0.5 and 1 give 0.5, 1 and 2.
    game.setStakes(handBuilder.getSmallBlind(),
                   handBuilder.getBigBlind(),
                   2 * handBuilder.getBigBlind());

    game.setButtonSeat(rotateSeat(handBuilder.getButtonSeat()));
    game.setSmallBlindSeat(rotateSeat(handBuilder.getSmallBlindSeat()));
    game.setBigBlindSeat(rotateSeat(handBuilder.getBigBlindSeat()));
    // matchGameType stores 0 for fixed limit, so pot-limit (1) and no-limit (3) are both treated
    // as no limit here.
    game.setNoLimit(handBuilder.getGameType() != 0);

    // do setup
    PlayerState players[] = handBuilder.getPlayers();
    int indexTmp;
    // Null entries are empty seats; each filled index is placed at rotateSeat(index) with its
    // starting stack and hole-card flag.
    for (indexTmp = 0; indexTmp < players.length; indexTmp++)
    {
      if (players[indexTmp] == null)
      {
        continue;
      }
      game.addPlayer(players[indexTmp].getName(), rotateSeat(indexTmp));
      game.getPlayerState(rotateSeat(indexTmp)).setStartingStack(players[indexTmp].
                                  getStartingStack());

      game.getPlayerState(rotateSeat(indexTmp)).setHasHoleCards(players[indexTmp].hasHoleCards());
    }

    game.setGameId(handBuilder.getGameId());

    // When the small blind seat is in the game it posts, and that player's next street-0 action
    // must have type 5 or the hand aborts; otherwise the small blind seat is moved to the seat
    // after the button so the big blind acts first.
    if (game.inGame(game.getSmallBlindSeat()))
    { // small blind
      game.setCurrentPlayer(rotateSeat(handBuilder.getSmallBlindSeat()));
      // The current seat is a game seat; nextSeat converts it back to an index into players.
      indexTmp = game.getCurrentPlayerSeat();
      game.postSmallBlind();


      if ( players[nextSeat(indexTmp)].nextAction(0).getType() != 5)
        error("expecting small blind action", true);
    }
    else
    {
      // set it up so the big blind has the first action
      game.setSmallBlindSeat(rotateSeat(handBuilder.getButtonSeat() + 1));
    }

    if (game.inGame(game.getBigBlindSeat()))
    { // big blind
      game.setCurrentPlayer(rotateSeat(handBuilder.getBigBlindSeat()));
      indexTmp = game.getCurrentPlayerSeat();
      game.postBigBlind();

      // The big blind's next street-0 action must have type 6, consumed here just as the small
      // blind's was.
      if ( players[nextSeat(indexTmp)].nextAction(0).getType() != 6)
      {
        error("expecting big blind  action", true);
      }
    }
    else
    { // not in the game, must be dead bb,
      // A big blind seat that is not in the game aborts the hand.
      error("dead big blind not possible", true);
    }

    // Moves to the first player to act after the blinds.
    game.nextPlayer();
    // now loop through all the players and check any extra blinds that
    // they may have posted.
    for (int seatId = 0; seatId < players.length; seatId++)
    {

      if (players[seatId] == null)
      {
        continue;
      }
      // A seat is examined only if it posted blinds and is not handBuilder's big blind seat, or it
      // is in the hand and is not handBuilder's small blind seat; the array index is compared with
      // the unrotated seats.
      if (!(players[seatId].hasPostedBlinds() &&
            handBuilder.getBigBlindSeat() != seatId) &&
          !(players[seatId].isInHand() &&
            handBuilder.getSmallBlindSeat() != seatId))
        continue;

      // getAction peeks at street-0 actions by position while nextAction consumes them; the loop
      // stops at the first non-blind action or when none remain. Types 5 or 12 post an extra small
      // blind, 6 or 7 an extra big blind, and any other blind type aborts.
      for (int actionId = 0; true; actionId++)
      {
        Action action = players[seatId].getAction(0, actionId);
        if (action == null)
          break;

        if (!action.isBlind())
          break;

        Action nextAction = players[
              seatId].nextAction(0);
        if ((nextAction.getType() == 5) ||
            (nextAction.getType() == 12))
        {
          game.postExtraSmallBlind(rotateSeat(seatId),
                                   nextAction.getAmount());
        }
        else
          if ((nextAction.getType() == 6) ||
              (nextAction.getType() == 7))
          {
            game.postExtraBigBlind(rotateSeat(seatId),
                                     nextAction.getAmount());
          }
          else
          {
            error("expecting blind out of turn action", true);
          }
      }
    }

    // must be post flop
    boolean foldedToWinner = true;

    // Each street is replayed only if the previous one ended with its betting complete; board
    // cards 0 to 2, 3 and 4 are dealt between streets. foldedToWinner becomes false only when the
    // river round completes, which means a showdown.
    if (parseStreet(players, 0))
    {

      game.dealFlop(handBuilder.getBoardCard(0),
                    handBuilder.getBoardCard(1),
                    handBuilder.getBoardCard(2));

      if (parseStreet(players, 1))
      {

        game.dealTurn(handBuilder.getBoardCard(3));
        if (parseStreet(players, 2))
        {

          game.dealRiver(handBuilder.getBoardCard(4));

          if (parseStreet(players, 3))
          {
            foldedToWinner = false;
          }
        }
      }
    }
    // Errors raised during the replay only set parseFailed, so they are checked once after all
    // streets.
    if (parseFailed) return null;

    if (strictMode)
    {
      // Applied after the replay and before the per-player checks below.
      game.applyStrictMode();
    }

    PlayerState playerState = null;
    com.velravik.desktop.game.PlayerState currentPlayer = null;
    double totalNetGain = 0;
    boolean atLeastOneWinner = false;

    // The loop validates each seated player with hole cards against the replayed game and sums
    // their money in hand into totalNetGain.
    for (int seatId = 0; seatId < players.length; seatId++)
    {
      playerState = players[seatId];
      currentPlayer = game.getPlayerState(rotateSeat(seatId));

      if (playerState == null)
        continue;


      // Players without hole cards are left out of the sum and of every check below.
      if (!playerState.hasHoleCards())
        continue;


      totalNetGain += playerState.getMoneyInHand();

      if (playerState.isAllCommitted() != currentPlayer.isAllIn())
      {
        reportError("player all in checked failed");
      }

      // A non-zero getTotalBet, as judged by compareAmounts, makes the player a winner with that
      // amount won; after a showdown a winner whose river action is not type 0 must have both hole
      // cards known, or the hand fails.
      if (ImageLoader.compareAmounts(playerState.getTotalBet(),
                                                  0) != 0)
      {
        atLeastOneWinner = true;

        game.addWinner(playerState.getName());
        game.getPlayerState(rotateSeat(seatId)).setAmountWon(
            playerState.getTotalBet());

        // this really only happens during a showdown
          if (foldedToWinner == false &&
            playerState.getRiverAction() != null &&
            playerState.getRiverAction().getType() != 0 &&
            (playerState.getHoleCard(1) == null ||
             playerState.getHoleCard(2) == null))
        {
          error("player is missing hole cards", true);
          return null;
        }
      }

          // Hole cards reach the game only when both are known.
          if (playerState.getHoleCard(1) != null && playerState.getHoleCard(2) != null)
      {
        game.setHoleCards(
          playerState.getName(),
          playerState.getHoleCard(1),
          playerState.getHoleCard(2));
      }

      // using the net balance to check to see if all the transaction are really
      // balanced.
      if (ImageLoader.compareAmounts(playerState.getMoneyInHand(),
                                                  currentPlayer.getNetGain()) != 0)
      {
        // A mismatch between the record's money in hand and the game's net gain is tolerated for
        // an all-in player, with only a debug message, and fails the hand otherwise.
        if (playerState.isAllCommitted())
        {
          Messages.debug("BBB: HERE");
        }
        else
        {
          // not allin, so this is an error
          error("player (" + playerState.getName() + ") net gain incorrect", true);
          return null;
        }

      }

      // Every action parsed for the player must have been consumed by the replay.
      if (!playerState.isLastAction())
      {
        error("player is not use all actions", true);
        return null;
      }
    }

    // A hand without a winner fails, unless handBuilder reports -1 as its small blind seat.
    if (!atLeastOneWinner && handBuilder.getSmallBlindSeat() != -1)
    {
      error("game does not contain a winner", true);
      return null;
    }
    // The double negation makes this true only when totalNetGain is NaN.
    if (!Double.isNaN(totalNetGain) == false)
    {
      error("game expected to be zerosum: " + totalNetGain, true);
      return null;
    }

    // add the rake after so all the blinds can be posted
    if (handBuilder.getRake() != -1)
    {
      // With a parsed rake, the players' sum plus the rake should be within 0.01 of zero, e.g.
      // -1.50 plus 1.50 gives 0; larger gaps are reported, not aborted.
      game.setRake(handBuilder.getRake());

      totalNetGain += handBuilder.getRake();

      if (Math.abs(totalNetGain) > 0.01)
      {
        reportError("game expected to be zerosum: " + totalNetGain);
      }
    }
    else
    {
      // Without a rake line the rake is taken as the negated sum rounded to cents, e.g. -0.456
      // gives round(45.6) / 100 = 0.46.
      handBuilder.setRake((double) Math.round( -totalNetGain * 100.0) / 100.0);
      game.setRake(handBuilder.getRake());
      Messages.debug("BBB: rake set " + game.getRake());
    }

    // Checked again because setRake may change what isValid reports.
    if (!handBuilder.isValid())
    {
      error(handBuilder.getErrors(), true);
      return null;
    }

    if (parseFailed)
      return null;

    // finish() is called only when a collected line matches; a hand without one is reported but
    // still returned.
    if (handBuilder.isFinished() == false)
    {
      reportError("game not over flag not set");
    }

    Messages.debug("gameDone\n\n");

    // in debugging mode, the hand is written out as a transcript, parsed again
    // and compared
    Hand2 meerkatGame = null;
    // The Hand2 is built from the replayed game, the hero, site, table name and the date in
    // milliseconds.
    if (!recordDisabled)
    {
      meerkatGame = new Hand2(game, handBuilder.getHero(), handBuilder.getSite(),
                              handBuilder.getTableName(), 
                              null, handBuilder.getDateTime().getTime());
    }

    // In debug mode a hand that does not survive the transcript round trip is rejected.
    if (Messages.isDebugMode() && !recordDisabled)
    {
      // Debug mode only: the hand is written as a transcript, parsed again with VelraVikFormat,
      // and must give an equal hand record.
      if (!isHandSupported(meerkatGame))
      {
        error("Hand not supported within definition", true);
        return null;
      }
    }

    return meerkatGame;
  }

  /**
   * Writes the Hand2 as a transcript, parses it again with a VelraVikFormat whose record building
   * is disabled, and compares the two HandRecords.
   */
  private boolean isHandSupported(Hand2 meerkatGame)
  {
    HandHistoryParser secondParser = new VelraVikFormat();

    secondParser.setRecordDisabled(true);

    String transcript = GameTranscript.buildTranscript(meerkatGame, true, true);

    // The transcript is split on newlines into a mutable list, the same form readGameLines
    // produces.
    secondParser.parseHand(new ArrayList(Arrays.asList(transcript.split("\\n"))));

    return secondParser.handBuilder.isSameAs(handBuilder);
  }

  private void setRecordDisabled(boolean b)
  {
    recordDisabled = b;
  }

  /**
   * Replays one street, where actionId is the street index from 0 to 3. It returns false when a
   * fold ends the hand or no action is left, and true when the round completes or nobody remains
   * to act.
   */
  boolean parseStreet(PlayerState players[], int actionId)
  {
    Action nextAction;
    // index is a game seat, updated by nextPlayer after each turn and mapped to a players index
    // with nextSeat.
    int index = game.getCurrentPlayerSeat();

    while (game.getNumToAct() > 0)
    {

      if (isRoundComplete())
        return true;

      // All-in players are skipped without consuming any of their recorded actions.
      if (game.getCurrentPlayerState().isAllIn())
      {
        game.skipAllInPlayer();
      }
      else
      {

        nextAction = players[nextSeat(index)].nextAction(actionId);

        if (nextAction == null)
        {
          error("nextAction is null", true);
          return false;
        }
        // Type 0 folds, 1 and 2 call, and 3 and 4 raise by the parsed amount; type 5 and any other
        // type abort the hand, but the loop goes on and buildHand returns null afterwards.
        switch (nextAction.getType())
        {
          case 0:
            game.fold();
            // A fold that ends the hand returns false so that no further streets are dealt.
            if (checkEndOfHand())
            {
              return false;
            }
            break;
          case 1:
          case 2:
            game.call();
            break;
          case 3:
          case 4:
            game.raise(nextAction.getAmount());
            break;
          case 5:
            error("double small blind not supported", true);
            break;
          default:
            error("action not found", true);
            break;
        }
      }
      index = game.nextPlayer();
    }
    return true;
  }

  /**
   * checks the current betting round, a betting round is completed if
   * at most one active player is not all in and that player has nothing
   * left to call
   * @return
   */
  public boolean isRoundComplete()
  {
    double max = 0.0;
    int currentIndex = 0;

    for (int i = 0; i < game.getNumSeats(); i++)
    {

      if (!game.isActive(i))
        continue;

      if (!game.getPlayerState(i).isAllIn())
      {
        currentIndex++;
        max = game.getAmountToCall(i);
        if (max > 0.0)
          return false;
      }

      if (currentIndex > 1)
        return false;
    }
    return true;
  }

  /**
   * Reports, without aborting, when the current player is not all in.
   */
  private boolean checkAllIn()
  {
    if (game.getCurrentPlayerState().isAllIn() == false)
    {
      reportError("player all-in, but not all in: " + game.getCurrentPlayerState());
      return false;
    }
    Messages.debug("BBB: player all in");
    return true;
  }

  /**
   * ends the hand if the game state reports that it is over
   * @return true if the hand was ended and false if not
   */
  protected boolean checkEndOfHand()
  {
    game.getCurrentPlayerSeat();

    // When the game state says the hand is over it is ended here, so buildHand deals no further
    // streets.
    if (game.isHandOver())
    {
      game.endHand();
      return true;
    }

    return false;
  }

  /**
   * Info and end_of_game lines count as matched so they are not reported as unmatched.
   */
  private boolean matchInfo()
  {
    boolean result = false;
    if (getMatcher("info").matches(currentLine))
    {
      result = true;
    }

    if (matchEndOfGame())
    {
      result = true;
    }
    return result;
  }

  /**
   * Every non-null fail extractor is tried; each hit aborts the hand with that extractor's label
   * as the message.
   */
  private boolean matchFailLines()
  {
    boolean result = false;
    for (int i = 0; i < getFailMatchers().size(); i++)
    {
      RegexExtractor p = (RegexExtractor)getFailMatchers().get(i);
      if (p != null)
      {
        if (p.matches(currentLine))
        {
          error(p.getLabel(), true);
          result = true;
        }
      }
    }
    return result;
  }

  private boolean matchEndOfGame()
  {
    if (getMatcher("end_of_game").matches(currentLine))
    {
      return true;
    }

    return false;
  }

  /**
   * parse the header part of the hand
   * @param gameLines
   * @return
   */
  private boolean parseHeader(ArrayList gameLines)
  {
    String info = "\n";
    for (int i = 0; i < HEADER_LINES && i < gameLines.size(); i++)
    {
      info += gameLines.get(i) + "\n";
    }

    if (getMatcher("header_info").matches(info))
    {

      long gameId = getMatcher("header_info").getGroupAsLong(1);
      // A negative id aborts the hand instead of being stored.
      if (gameId < 0)
      {
        error("game id is less than 0", true);
      }
      else
      {
        handBuilder.setGameId(gameId);
      }

      parseDate(getMatcher("header_info").getGroup(2));

      String name = getMatcher("header_info").getGroup(3);
      handBuilder.setTableName(name);

      if (getMatcher("header_info").getGroup(4) != null)
      {
        handBuilder.setSite(getMatcher("header_info").getGroup(4));

      }

      return true;
    }
    return false;
  }

  /**
   * The date must parse with the primary or fallback format and must not be before the epoch; a
   * failure is only reported and leaves the date unset.
   */
  private boolean parseDate(String group)
  {
    Date date = parseDateWithFallback(group, dateFormat, fallbackDateFormat, dateOffset);

    if (date == null)
    {
      reportError("unparseable date, string:" + group);
      return false;
    }
    if (date.before(new Date(0)))
    {
      reportError("date before jan 1970, string:" + group);
      return false;
    }

    handBuilder.setDateTime(date);
    return true;
  }

  /**
   * The table extractors are each tried on the line; date_time and game_id hits do not set the
   * result, so a line matched only by them counts as unmatched.
   */
  private boolean matchTableInfo()
  {

    boolean result = false;
    double amount, amount2;

    if (getMatcher("date_time").matches(currentLine))
    {
      parseDate(getMatcher("date_time").getGroup(1));
    }

    if (getMatcher("game_id").matches(currentLine))
    {

      handBuilder.setGameId(getMatcher("game_id").getGroupAsLong(1));

      if (handBuilder.getGameId() < 0)
      {
        errorWithPattern("gameid value less than 0", getMatcher("game_id"));
      }
    }

    if (getMatcher("table_name").matches(currentLine))
    {

      handBuilder.setTableName(getMatcher("table_name").getGroup(1));

      result = true;
    }


    if (getMatcher("stakes").matches(currentLine))
    {
      // Both stakes must lie between 0.01 and 1e6 and not be NaN, e.g. 0.5 and 1 pass; when
      // stored, group 1 becomes the blind amount and group 2 the big blind.
      amount = getMatcher("stakes").getGroupAsDouble(1);
      amount2 = getMatcher("stakes").getGroupAsDouble(2);

      // reject amounts outside of a sensible range
      if ((amount < 0.01) ||
          (amount > 1e6) ||
          Double.isNaN(amount) ||
          (amount2 < 0.01) ||
          (amount2 > 1e6) ||
          Double.isNaN(amount2))
      {
        errorWithPattern("stakes of '" + String.valueOf(amount) + "' \\ '" + String.valueOf(amount2) +
                   "' is outside of allowable range",
                   getMatcher("stakes"));
      }
      else
      {

        handBuilder.setBlindAmount(amount);
        handBuilder.setBigBlindPosted(amount2);
        result = true;
      }
    }

    if (getMatcher("small_blind_size").matches(currentLine))
    {
      amount = getMatcher("small_blind_size").getGroupAsDouble(1);
      if ((amount < 0.01) ||
          (amount > 1e6) ||
          Double.isNaN(amount))
      {
        errorWithPattern("smallBlind of '" + String.valueOf(amount) +
                   "'is outside of allowable range",
                   getMatcher("small_blind_size"));
      }
      else
      {

        // Stored as fallback blind sizes, separate from the amounts read from the stakes line.
        handBuilder.setFallbackSmallBlind(amount);

        result = true;
      }
    }

    if (getMatcher("big_blind_size").matches(currentLine))
    {
      amount = getMatcher("big_blind_size").getGroupAsDouble(1);
      if ((amount < 0.01) ||
          (amount > 1e6) ||
          Double.isNaN(amount) ||
          false)
      {
        errorWithPattern("bigBlind of '" + String.valueOf(amount) +
                   "' is outside of allowable range",
                   getMatcher("big_blind_size"));
      }
      else
      {

        handBuilder.setFallbackBigBlind(amount);

        result = true;
      }
    }

    return result;
  }

  /**
   * Fixed, pot and no limit give game type 0, 1 or 3; ring patterns give session type 0 and
   * tournament patterns 1. When several match, the last one tried wins.
   */
  private boolean matchGameType()
  {
    boolean result = false;

    if (getMatcher("game_fix_limit_ring").matches(currentLine))
    {
      handBuilder.setGameType(0);
      handBuilder.setSessionType(0);
      result = true;
    }

    if (getMatcher("game_pot_limit_ring").matches(currentLine))
    {
      handBuilder.setGameType(1);
      handBuilder.setSessionType(0);
      result = true;
    }

    if (getMatcher("game_no_limit_ring").matches(currentLine))
    {
      handBuilder.setGameType(3);
      handBuilder.setSessionType(0);
      result = true;
    }

    if (getMatcher("game_fix_limit_tourney").matches(currentLine))
    {
      handBuilder.setGameType(0);
      handBuilder.setSessionType(1);
      result = true;
    }

    if (getMatcher("game_pot_limit_tourney").matches(currentLine))
    {
      handBuilder.setGameType(1);
      handBuilder.setSessionType(1);
      result = true;
    }

    if (getMatcher("game_no_limit_tourney").matches(currentLine))
    {
      handBuilder.setGameType(3);
      handBuilder.setSessionType(1);
      result = true;
    }


    return result;
  }



  /**
   * An enabled extractor yields a player name in group 1, a disabled one a seat number; the button
   * extractor is disabled in registerPatterns. The blind-post groups are read and discarded, and
   * such lines just count as matched.
   */
  private boolean matchButtons()
  {
    boolean result = false;
    if (getMatcher("button").matches(currentLine))
    {
      if (getMatcher("button").isEnabled())
      {
        String name = getMatcher("button").getGroup(1);
        handBuilder.setButtonSeatByName(name);
      }
      else
      {
        int seatId = getMatcher("button").getGroupAsInt(1);
        handBuilder.setButtonSeat(seatId);
      }

      result = true;
    }

    if (getMatcher("post_small_blind").matches(currentLine))
    {
      if (getMatcher("post_small_blind").isEnabled())
      {
        getMatcher("post_small_blind").getGroup(1);
      }
      else
      {
        getMatcher("post_small_blind").getGroupAsInt(1);
      }
      result = true;
    }

    if (getMatcher("post_big_blind").matches(currentLine))
    {
      if (getMatcher("post_big_blind").isEnabled())
      {
        getMatcher("post_big_blind").getGroup(1);
      }
      else
      {
        getMatcher("post_big_blind").getGroupAsInt(1);
      }

      result = true;
    }

    return result;
  }

  /**
   * A player_info line gives seat, name and stack; a bad seat or a negative or NaN stack aborts
   * the hand, yet the line still counts as matched. Sitting-out players are added with a zero
   * stack and no seat check.
   */
  private boolean matchPlayers()
  {

    double amount = -1;
    int  seatId = -1;
    String name = "";



    if (getMatcher("player_info").matches(currentLine))
    {

      seatId = getMatcher("player_info").getGroupAsInt(1);
      name = getMatcher("player_info").getGroup(2);
      amount = getMatcher("player_info").getGroupAsDouble(3);


      if (!isValidSeat(seatId))
      {
        logError("seat '" + seatId + "' is not valid",
                   getMatcher("player_info"), true);
      }
      else
        if ( (amount < 0) ||
            Double.isNaN(amount))
        {
          logError("bankroll is not valid: " + amount,
                     getMatcher("player_info"), true);
        }
        else
        {

          handBuilder.addPlayer(name, amount, seatId);

        }

      return true;
    }

    if (getMatcher("player_sitting_out").matches(currentLine))
    {

      seatId = getMatcher("player_sitting_out").getGroupAsInt(1);
      name = getMatcher("player_sitting_out").getGroup(2);


      handBuilder.addPlayer(name, 0.0, seatId);
      return true;
    }
    return false;
  }

  /**
   * Flop, turn and river cards go into the HandRecord board; each Card is built from its group
   * text.
   */
  private boolean matchCards()
  {
    boolean result = false;
    if (getMatcher("flop_cards").matches(currentLine))
    {
      handBuilder.setFlop(toCard(getMatcher("flop_cards").getGroup(1)),
                          toCard(getMatcher("flop_cards").getGroup(2)),
                          toCard(getMatcher("flop_cards").getGroup(3)));
      result = true;
    }

    if (getMatcher("turn_card").matches(currentLine))
    {
      handBuilder.setTurn(toCard(getMatcher("turn_card").getGroup(1)));
      result = true;
    }

    if (getMatcher("river_card").matches(currentLine))
    {
      handBuilder.setRiver(new Card(getMatcher("river_card").getGroup(1)));
      result = true;
    }

    return result;
  }



  private Card toCard(String s)
  {
    return new Card(s);
  }

  /**
   * matches the shown, mucked and hero cards lines as well as the rake and
   * collected lines
   * @return
   */
  private boolean matchResults()
  {

    int seatId = -1;
    String name = null;
    boolean result = false;


    for (int i = 0; i < getShownMatchers().size(); i ++)
    {
      RegexExtractor matcher = (RegexExtractor)getShownMatchers().get(i);

      if (matcher.matches(currentLine))
      {

        boolean isUser = false;
        if (matcher.getName().equalsIgnoreCase("hero_cards"))
          isUser = true;

        result = true;
        // parse details


        String strCard1 = matcher.getGroup(2);
        String strCard2 = matcher.getGroup(3);

        if (matcher.isEnabled())
        {

          name = matcher.getGroup(1);

          if (strCard2 == null)
          {
            handBuilder.dealCardToPlayer(name, toCard(strCard1));
          }
          else
          {
            handBuilder.dealCardsToPlayer(name, toCard(strCard1),
                                          toCard(strCard2));
          }

          if (isUser)
          {
            handBuilder.setHero(name);
          }
        }
        else
        {
          seatId = matcher.getGroupAsInt(1);

          if (strCard2 == null)
          {
            handBuilder.dealCardToSeat(seatId, toCard(strCard1));
          }
          else
          {
            handBuilder.dealCardsToSeat(seatId, toCard(strCard1), toCard(strCard2));
          }


          if (isUser)
          {
            handBuilder.setHeroSeat(seatId);
          }
          result = true;
        }
      }
    }



    // A negative or NaN rake is reported without aborting, and the record's rake is not changed.
    if (getMatcher("rake").matches(currentLine))
    {

      double amount = -1;
      amount = getMatcher("rake").getGroupAsDouble(1);

      if ((amount < 0) ||
          Double.isNaN(amount))
      {
        errorWithPattern("rake is not valid: " + amount, getMatcher("rake"));
      }
      else
      {
        handBuilder.setRake(amount);
        result = true;
      }
    }

    // a collected line finishes the hand and records the winnings
    if (getMatcher("collected").matches(currentLine))
    {

      // finish hand
      handBuilder.finish();


      result = true;
      RegexExtractor extractor = getMatcher("collected");
      double x = extractor.getGroupAsDouble(3);

      if (x < 0 || Double.isNaN(x))
      {
        errorWithPattern("amount is not valid: " + x, getMatcher("collected"));
        return false;
      }

      // Same name-or-seat rule as the other extractors: enabled means group 1 is a name.
      if (extractor.isEnabled())
      {
        name = extractor.getGroup(1);
        handBuilder.setPlayerAmount(name, x);
      }
      else
      {

        seatId = extractor.getGroupAsInt(1);
        handBuilder.setSeatAmount(seatId, x);
      }
    }

    return result;
  }

  /**
   * matches the action lines and passes the actions to the hand record
   */
  private boolean matchAmounts()
  {

    double amount = 0;
    String name = "";
    boolean result = false;

    for (int i = 0; i < getActionMatchers().size(); i ++)
    {
      RegexExtractor matcher = (RegexExtractor)getActionMatchers().get(i);
      if (matcher == null)
        continue;

      if (matcher.matches(currentLine))
      {

        if (matcher.isEnabled())
        {

          name = matcher.getGroup(1);

          amount = matcher.getGroupAsDouble(3);
          handBuilder.doActionByName(name, matcher.getLabel(), amount);
        }
        else
        {
          int seat = matcher.getGroupAsInt(1);

          amount = matcher.getGroupAsDouble(3);
          handBuilder.doAction(seat, matcher.getLabel(), amount);
        }



        result = true;
      }
    }
    return result;
  }

  /**
   * Logs without aborting the hand.
   */
  private void reportError(String error)
  {
    error(error, false);
  }

  private void error(String errorString, boolean abort)
  {
    logError(errorString, null, abort);
  }

  /**
   * Logs with the extractor's matched pattern text and does not abort.
   */
  private void errorWithPattern(String error, RegexExtractor pattern)
  {
    logError(error, pattern, false);
  }

  /**
   * standard error log over all errors; when abort is set, the hand is
   * marked as failed and the error is counted
   * @param errorString
   * @param extractor
   */
  private void logError(String errorString, RegexExtractor extractor,
                        boolean abort)
  {

    System.out.println("PARSE Error (" + handBuilder.getGameId() + "): " + errorString);
    System.out.println(currentLine);
    if (extractor != null)
      if (extractor.hasPatterns())
      {
        System.out.println("BBB: regexp: " + extractor.getMatchedPatternText() + "\n");
      }

    if (abort)
    {
      lastError = errorString;
      parseFailed = true;

      Integer count = (Integer)errorCounts.get(errorString);
      if (count == null)
      {
        errorCounts.put(errorString, new Integer(1));
      }
      else
      {
        errorCounts.put(errorString, new Integer(count.intValue() + 1));
      }
    }
  }

  public String getLastError()
  {
    return lastError;
  }

  /**
   * read in the next set of line from the reader
   * @param reader the source of the file to be read from
   * @return
   */
  public ArrayList readGameLines(BufferedReader reader)
  {
    String line;
    ArrayList gameList = null;
    boolean inGame = false;

    bytesRead = 0;
    try
    {
      if (reader == null)
        return null;

      while ( (line = reader.readLine()) != null)
      {

        bytesRead += line.length() + 1;

        // a line ending in '=' continues on the next line, merge them
        while (line.endsWith("="))
        {
          // A line ending in "=" is joined with the next one without the "=", e.g. "ab=" and "cd"
          // give "abcd"; end of input during a join returns the lines gathered so far.
          String tmpLine = reader.readLine();

          if (tmpLine == null)
            return gameList;
          bytesRead += tmpLine.length() + 1;

          line = line.substring(0, line.length() - 1) + tmpLine;


        }
        // remove '=20' from end of the line
        if (line.endsWith("=20"))
          line = line.substring(0, line.length() - 3);

        if (getMatcher("game_id").matches(line))
        {

          if (inGame)
          {
            return gameList;
          }

          // start of new game reached
          gameList = new ArrayList();
          inGame = true;
        }
        if (inGame)
        {
          gameList.add(line);

          if (getMatcher("end_of_game").matches(line))
          {
            return gameList;
          }
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    // At end of input a block still open is returned without its end line, or null when no game
    // started.
    return gameList;
  }

  public long getBytesRead()
  {
    return bytesRead;
  }


  /**
   * returns the registered matcher with the given name
   * @param type
   * @return
   */
  protected RegexExtractor getMatcher(String type)
  {
    // A missing name is logged as an aborting error and null is returned, which the callers then
    // dereference.
    if ( (RegexExtractor)matchers.get(type) == null)
    {
      error("game matcher: '" + type + "' not found", true);
    }
    return (RegexExtractor)matchers.get(type);
  }

  /**
   *
   * @param patternName  when the label is requested, use this for the label
   */
  private void addSimplePattern(String patternName)
  {
    // The name is used both as the map key and as the extractor's label.
    matchers.put(patternName, new RegexExtractor(patternName));
  }

  private void addTypedPattern(String patternName, String actionType)
  {
    matchers.put(patternName, new RegexExtractor(patternName, actionType));
  }

  private void addPositionedPattern(String patternName, String actionType,
                                    int strategy[])
  {
    matchers.put(patternName, new RegexExtractor(patternName, actionType,
        strategy));
  }

  /**
   * registers all the named patterns that are used by the parser
   */
  public void registerPatterns()
  {
    addSimplePattern("header_id");
    addSimplePattern("header_info");
    addSimplePattern("game_id");
    addSimplePattern("table_name");
    addSimplePattern("game_fix_limit_ring");
    addSimplePattern("game_pot_limit_ring");
    addSimplePattern("game_no_limit_ring");
    addSimplePattern("game_fix_limit_tourney");
    addSimplePattern("game_pot_limit_tourney");
    addSimplePattern("game_no_limit_tourney");
    addSimplePattern("stakes");
    addSimplePattern("small_blind_size");
    addSimplePattern("big_blind_size");
    addSimplePattern("button");
    // Disabled, so matchButtons reads the button as a seat number unless a subclass enables it.
    getMatcher("button").setEnabled(false);
    addSimplePattern("date_time");
    addSimplePattern("player_info");
    addSimplePattern("player_sitting_out");
    addSimplePattern("hero_cards");
    addSimplePattern("flop_cards");
    addSimplePattern("turn_card");
    addSimplePattern("river_card");

    // shared by all the positioned patterns
    int strategy[] = new int[4];
    // Positioned extractors all receive this array, with index 1 set to 1, index 3 set to 2 and
    // the other entries 0.
    strategy[1] = 1;
    strategy[3] = 2;

    addPositionedPattern("post_small_blind", "s", strategy);
    addPositionedPattern("post_big_blind", "B", strategy);
    addPositionedPattern("post_dead", "d", strategy);
    addPositionedPattern("post_blind", "P", strategy);
    addPositionedPattern("post_double_blind", "D", strategy);

    addTypedPattern("folds", "f");
    addTypedPattern("checks", "k");
    addTypedPattern("calls", "c");

    addPositionedPattern("bets", "b", strategy);
    addPositionedPattern("raises", "r", strategy);
    addPositionedPattern("all_in", "A", strategy);

    addSimplePattern("rake");
    addSimplePattern("shown_cards");
    addSimplePattern("mucked_cards");
    addPositionedPattern("collected", null, strategy);
    addSimplePattern("end_of_game");
    addSimplePattern("info");

    addSimplePattern("fail1");
    addSimplePattern("fail2");
    addSimplePattern("fail3");
    addSimplePattern("fail4");
    addSimplePattern("fail5");
  }

  /**
   * Built once; the order shown, mucked, hero is the order matchResults tries them.
   */
  public ArrayList getShownMatchers()
  {
    if (shownMatchers == null)
    {
      shownMatchers = new ArrayList();
      shownMatchers.add(getMatcher("shown_cards"));
      shownMatchers.add(getMatcher("mucked_cards"));
      shownMatchers.add(getMatcher("hero_cards"));
    }
    return shownMatchers;
  }

  /**
   * returns a list of all the matchers that do handBuilder valid actions
   * @return
   */
  public ArrayList getActionMatchers()
  {
    // Built once; all of these are tried on every line, with the blind posts first.
    if (actionMatchers == null)
    {
      actionMatchers = new ArrayList();

      actionMatchers.add(getMatcher("post_small_blind"));
      actionMatchers.add(getMatcher("post_big_blind"));
      actionMatchers.add(getMatcher("post_dead"));
      actionMatchers.add(getMatcher("post_blind"));
      actionMatchers.add(getMatcher("post_double_blind"));

      actionMatchers.add(getMatcher("folds"));
      actionMatchers.add(getMatcher("checks"));

      actionMatchers.add(getMatcher("calls"));

      actionMatchers.add(getMatcher("bets"));
      actionMatchers.add(getMatcher("raises"));
      actionMatchers.add(getMatcher("all_in"));

    }
    return actionMatchers;
  }

  /**
   * a list of field matchers that will trigger us to fail, these look for
   * invalid formats.
   *
   * @return
   */
  public ArrayList getFailMatchers()
  {
    // Built once from the five fail extractors; all of them are checked on every line.
    if (failMatchers == null)
    {
      failMatchers = new ArrayList();

      failMatchers.add(getMatcher("fail1"));
      failMatchers.add(getMatcher("fail2"));
      failMatchers.add(getMatcher("fail3"));
      failMatchers.add(getMatcher("fail4"));
      failMatchers.add(getMatcher("fail5"));
    }
    return failMatchers;
  }

  /**
   * parses the working folder and prints stats on the files
   */
  public static void main(String[] args)
  {
    new File("c:/tmp/poker");
    File folder = Messages.getWorkingFolder();

    SimpleDateFormat sdf1 = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy");
    try
    {
      sdf1.parse("Tue Aug 31 21:51:50 EDT 2004");
    }
    catch (Exception ex)
    {
    }

    // Parses the working folder and prints per-file counts.
    parseFile(folder);
  }

  /**
   * print out stats on the file, or on each file of the folder
   * @param f
   * @return the last parser used, or null if none was found
   */
  public static HandHistoryParser parseFile(File f)
  {
    // Recurses into a directory and returns the parser of its last entry. For a file it opens a
    // reader, detects the format and parses it; a failure to open terminates the JVM with status
    // 0.
    int goodGameCount = 0;
    int errorCode = 0;
    new HandList2();

    HandHistoryParser parser = null;
    if (f.isDirectory())
    {
      File arr[] = f.listFiles();
      for (int i = 0; i < arr.length; i++)
      {
        parser = parseFile(arr[i]);
        if (parser != null)
        {
          errorCode = parser.getErrorCount();
          goodGameCount = parser.getGames().size();

          System.out.println("BBB: file: " + f + " add: " +
                             goodGameCount + " err: " + errorCode);
        }
        else
        {
          System.out.println("BBB: file: " + f + ", could not find parser");
        }
      }
      return parser;
    }


    System.out.println("file: " + f);
    BufferedReader reader = null;
    try
    {
      reader = LegacyTextFiles.openReader(f);
    }
    catch (Exception ex1)
    {
      ex1.printStackTrace();
      System.exit(0);
    }

    if (reader != null)
    {
      parser = detect(reader );

      if (parser != null)
      {
        parser.parse(reader);

        errorCode = parser.getErrorCount();
        goodGameCount = parser.getGames().size();

        System.out.println("BBB: file: " + f + " add: " +
                           goodGameCount + " err: " + errorCode);
      }
      else
      {
        System.out.println("BBB: file: " + f + " parser not found.");
        return null;
      }
    }

    return parser;
  }

  /**
   * Splits on single spaces, drops the word at index and rejoins with single spaces; the condition
   * stops a leading space when word 0 is dropped. Example: ("a b c d", 2) gives "a b d", and ("a b
   * c", 0) gives "b c".
   */
  public static String removeWord(String s, int index)
  {
    String words[] = s.split(" ");
    StringBuffer output = new StringBuffer();


    for (int i = 0; i < words.length; i++)
    {
      if (i == index)
        continue;

      if (i != 0 && ( (index != 0) || i != 1))
        output.append(" ");

      output.append(words[i]);
    }

    return output.toString();
  }

  /**
   * Tries fmt first; on a ParseException it tries fallback on the string with word whichToRemove
   * removed, and returns null when both fail.
   */
  public Date parseDateWithFallback(String group, SimpleDateFormat fmt, SimpleDateFormat fallback,
                                    int whichToRemove)
  {
    Date date = null;

    try
    {
      date = fmt.parse(group);
    }
    catch (ParseException e)
    {
      // try again without the word at whichToRemove
      try
      {
        date = fallback.parse(removeWord(
          group, whichToRemove));

      }
      catch (ParseException ex)
      {

      }
    }

    return date;
  }

}
