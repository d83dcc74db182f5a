/*
 * Masks offensive words in chat text. The static filter lazily builds one shared instance, whose
 * constructor loads case-insensitive regex patterns from a word file and prepares 50 random symbol
 * masks. Each pattern match is then replaced with a randomly picked mask. The enabled flag turns
 * masking off, and reset drops the instance so the next call reloads the file.
 */
package com.server.secure;

import com.velravik.desktop.util.ErrorReportFrame;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfanityFilter
{
    /**
     * When false, filter returns its input untouched and never loads the word list.
     */
    public static boolean enabled = true;

	private String[] masks;
	
	private Random random = new Random();

	List badWordPatterns = new ArrayList();

	private static ProfanityFilter instance = null;
	
	public static void main(String[] args)
	{
		String filtered = ProfanityFilter.filter("glasses are asstastic "
				+ "shitty weather eh? .fuck. you fucking son of a bitch");
		System.out.println( filtered );
	}

	public static String filter(String message)
	{
        if( ! enabled )
        {
            return message;
        }

	    if( message == null )
	    {
	        return message;
	    }
	    
		if( instance == null ) 
			instance = new ProfanityFilter();
		return instance.maskBadWords( message );
	}

	public static void reset()
	{
		// The next filter call constructs a fresh instance, rereading the file and drawing new
		// masks.
		instance = null;
	}
	
	public ProfanityFilter()
    {
        String line;

        BufferedReader badWordReader = null;
        try
        {
            // The path is relative to the process working directory.
            badWordReader = new BufferedReader(new FileReader("server/badWords.txt"));
            while ((line = badWordReader.readLine()) != null)
            {
                line = line.trim();
                // ignore lines that are empty or start with "#" they are "comment lines"
                if (line.length() == 0
                        || line.startsWith("#"))
                {
                    continue;
                }

                // we want to match case-insensitively to catch as many
                // variations as possible.
                badWordPatterns.add(Pattern.compile(line,
                        Pattern.CASE_INSENSITIVE));
            }
            badWordReader.close();
        }
        catch (IOException e)
        {
            // After a read error, the patterns loaded so far stay in use, possibly none, and the
            // masks are still built below.
            ErrorReportFrame.reportError("problem reading bad words", e);
        }

        // populate an array of "mask" strings. One of these will be picked
        // randomly to replace any "bad" words.
        masks = new String[50];

        char[] maskcodes = new char[]
        { '!', '@', '#', '$', '!', '!', '%', '?', '#' };
        for (int i = 0; i < masks.length; i++)
        {
            StringBuffer buf = new StringBuffer();
            // make a string of length between 3 and 6
            int maskLength = 3 + random.nextInt(4);
            // For example, nextInt(4) returning 2 gives 5 symbols, and the stored mask is 10
            // characters long including its backslashes.
            for (int j = 0; j < maskLength; j++)
            {
                // escaped so replaceFirst treats the symbol literally
                buf.append("\\");
                buf.append(maskcodes[random.nextInt(maskcodes.length)]);
            }
            masks[i] = buf.toString();
        }
    }

	private String maskBadWords(String original)
	{
		Matcher matcher;
		String result = original;
		// Patterns run in file order, each on the text already masked by the earlier ones.
		Iterator i = badWordPatterns.iterator();
		while( i.hasNext() )
		{
			Pattern p = (Pattern)( i.next() );
			matcher = p.matcher(result);
			// One match is replaced at a time and the matcher rescans from the start, so each
			// occurrence gets its own random mask rather than one shared by all.
			while( matcher.find() )
			{
				result = matcher.replaceFirst( randomMask() );
				matcher.reset(result);
			}
		}

		return result;
	}

	private String randomMask()
	{
		int index = random.nextInt(masks.length);
		return masks[index];
	}
}
