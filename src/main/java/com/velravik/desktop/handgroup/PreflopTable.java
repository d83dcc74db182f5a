/*
 * Stores bucketed hand-strength distributions for each starting-hand class, indexed [rank][rank]
 * with the index order encoding suitedness. There are three levels: 10 flop bins, 10 turn bins per
 * flop bin, and 10 river bins per flop and turn bin pair. generateTable builds these by sampling
 * boards with HandEvaluator and writes them as nested XML. loadXml reads that XML back into the
 * arrays. saveBinary writes the arrays as raw doubles, and loadBinary and loadBinaryFile read the
 * same order from a zip entry or a plain file. The getters then map two cards to a cell.
 */
package com.velravik.desktop.handgroup;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Deck;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.HandEvaluator;
import com.biotools.meerkat.util.NChoose2IntTable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PreflopTable {

	/**
	 * Strength values in [0,1] are multiplied by 10 and truncated, so this must stay 10 for the
	 * bucket arithmetic in appendDist.
	 */
	public static final int BIN_COUNT    = 10;
	/**
	 * Each class gets 500 flops × 25 turns × 25 rivers, which is 312,500 river evaluations.
	 */
	public static final int SAMPLE_COUNT = 500;
	public static final int TURN_SAMPLES = 25;
	public static final int RIVER_SAMPLES= 25;
	
	/**
	 * Suited classes sit at [higher][lower] and unsuited classes and pairs at [lower][higher].
	 * Cells never written stay 0.
	 */
	private	double[][][]    oneBinTable   = new double[13][13][10];
	private double[][][][]  twoBinTable   = new double[13][13][10][10];
	private double[][][][][] threeBinTable = new double[13][13][10][10][10];
	
	public PreflopTable() {}
	
	public PreflopTable(String filename) {
		loadBinary(filename);
	}
	
	/**
	 * A suited pair of ranks 5 and 3 maps to [5][3], and an offsuit 5 and 3 maps to [3][5],
	 * matching parseDist and getValue.
	 */
	public double[] getBins(Card a, Card b) {
		int rank1    = a.getRank();
		int rank2    = b.getRank();
		
		if(a.getSuit() == b.getSuit()) {
			if(rank1 <= rank2) { return oneBinTable[rank2][rank1];}
			else               { return oneBinTable[rank1][rank2];}
		} else {
			if(rank1 <= rank2) { return oneBinTable[rank1][rank2]; }
			else               { return oneBinTable[rank2][rank1]; }			
		}		
	}
	
	public double[] getBinsByIndex(Card card1, Card card2, int bin) {
		int rank1 = card1.getRank();
		int rank2 = card2.getRank();
		
		if(card1.getSuit() == card2.getSuit()) {
			if(rank1 <= rank2) { return twoBinTable[rank2][rank1][bin];}
			else               { return twoBinTable[rank1][rank2][bin];}
		} else {
			if(rank1 <= rank2) { return twoBinTable[rank1][rank2][bin]; }
			else               { return twoBinTable[rank2][rank1][bin]; }			
		}
		
	}
	
	public double[] getBinsByIndexPair(Card card1, Card card2, int bin1, int bin2) {
		int rank1 = card1.getRank();
		int rank2 = card2.getRank();
		
		if(card1.getSuit() == card2.getSuit()) {
			if(rank1 <= rank2) { return threeBinTable[rank2][rank1][bin1][bin2];}
			else               { return threeBinTable[rank1][rank2][bin1][bin2];}
		} else {
			if(rank1 <= rank2) { return threeBinTable[rank1][rank2][bin1][bin2]; }
			else               { return threeBinTable[rank2][rank1][bin1][bin2]; }			
		}		
	}
	
	public double getValue3D(Card a, Card b, int bin1, int bin2, int bin3) {
		int rank1 = a.getRank();
		int rank2 = b.getRank();
		boolean suited = (a.getSuit() == b.getSuit());
		
		// Swaps the ranks so suited hands index higher-rank first and unsuited hands lower-rank
		// first. Equal ranks are never swapped.
		if((rank1 < rank2 && suited) || (rank1 > rank2 && !suited)) {
			int tmp = rank1;
			rank1 = rank2;
			rank2 = tmp;
		}
		return threeBinTable[rank1][rank2][bin1][bin2][bin3];
	}
	
	/** Reads the distribution tables from an XML file. */
	public void loadXml(String fileName) {
		try {			
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        	docBuilderFactory.setNamespaceAware(true);
        	// do not resolve external entities or DTDs
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	// If the factory rejects any of these features, setFeature throws, and the catch below
        	// leaves the tables unchanged.
        	docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
        	Document document = builder.parse(new File(fileName));
			parseDocument(document);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void parseDocument(Document doc) {
		try {
			// Each dist element fills one hand class. Other elements under the root are ignored.
			NodeList distList = doc.getDocumentElement().getElementsByTagName("dist");
			for(int i = 0; i < distList.getLength(); i++) {
				parseDist((Element)distList.item(i));
			}				
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void parseDist(Element elem) {
		String name    = elem.getAttribute("hand");
		// The hand name lists the higher rank first, so unsuited hands are swapped to lower-first
		// to match the getters' layout.
		boolean suited = elem.getAttribute("suited").equals("true");
		int rank1 = Card.getRankFromChar(name.charAt(0));
		int rank2 = Card.getRankFromChar(name.charAt(1));
		if(!suited) { 
			int tmp = rank1;
			rank1   = rank2;
			rank2   = tmp;
		}
		parseBins(elem.getChildNodes(), rank1, rank2);
	}

	private void parseBins(NodeList nl, int rank1, int rank2) {
		for(int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			// Child lists include whitespace text nodes, so only elements named bin are read. Bins
			// missing from the XML keep their old value.
			if(node.getNodeName().equals("bin")) {
				Element elem = (Element)nl.item(i);
				int num    = Integer.parseInt(elem.getAttribute("num"));
				double val = Double.parseDouble(elem.getAttribute("value"));
				oneBinTable[rank1][rank2][num] = val;
				parseSubBins(elem.getChildNodes(), rank1, rank2, num);
			}
		}
	}
	
	private void parseSubBins(NodeList nl, int rank1, int rank2, int subnum) {
		for(int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if(node.getNodeName().equals("bin")) {
				Element elem = (Element)nl.item(i);
				int num    = Integer.parseInt(elem.getAttribute("num"));
				double val = Double.parseDouble(elem.getAttribute("value"));
				twoBinTable[rank1][rank2][subnum][num] = val;
				parseSubSubBins(elem.getChildNodes(), rank1, rank2, subnum, num);
			}
		}
	}

	private void parseSubSubBins(NodeList nl, int rank1, int rank2, int subnum, int subsubnum) {
		for(int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if(node.getNodeName().equals("bin")) {
				Element elem = (Element)nl.item(i);
				int num    = Integer.parseInt(elem.getAttribute("num"));
				double val = Double.parseDouble(elem.getAttribute("value"));
				threeBinTable[rank1][rank2][subnum][subsubnum][num] = val;
			}
		}
	}
	
	public void saveBinary(String filename) {
		try {
			// Layout per (i,j): for each flop bin k there is one double, then for each turn bin l
			// one double followed by 10 river doubles. That is 10 × 111 = 1110 doubles per class
			// and 1,500,720 bytes in total.
			DataOutputStream dstream = new DataOutputStream(new FileOutputStream(filename));
			for(int i = 0; i < 13; i++) {
				for(int j = 0; j < 13; j++) {
					for(int k = 0; k < BIN_COUNT; k++) {
						dstream.writeDouble(oneBinTable[i][j][k]);
						for(int l = 0; l < BIN_COUNT; l++) {
							dstream.writeDouble(twoBinTable[i][j][k][l]);
							for(int m = 0; m < BIN_COUNT; m++) {
								dstream.writeDouble(threeBinTable[i][j][k][l][m]);
							}
						}
					}
				}
			}
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}

	}
	
	public void loadBinary(String filename) {
		try {
			// Expects the saveBinary layout inside an entry named pft.dat. A short stream throws
			// an EOFException, which is caught, leaving the arrays partly filled.
			ZipFile zipfile = new ZipFile(filename);
			ZipEntry entry    = zipfile.getEntry("pft.dat");
			BufferedInputStream stream= new BufferedInputStream(zipfile.getInputStream(entry));
			DataInputStream dstream = new DataInputStream(stream);
			for(int i = 0; i < 13; i++) {
				for(int j = 0; j < 13; j++) {
					for(int k = 0; k < BIN_COUNT; k++) {
						oneBinTable[i][j][k]          = dstream.readDouble();					
						for(int l = 0; l < BIN_COUNT; l++) {
							twoBinTable[i][j][k][l]      = dstream.readDouble();
							for(int m = 0; m < BIN_COUNT; m++) {
								threeBinTable[i][j][k][l][m] = dstream.readDouble();
							}
						}
					}
				}
			}				
		} catch(IOException e) {
			e.printStackTrace();
		}
		
	}	
	
	public void loadBinaryFile(String filename) {
		try {
			// Reads the raw saveBinary output directly, with the same nesting and order as
			// loadBinary.
			RandomAccessFile file = new RandomAccessFile(filename, "r");
			for(int i = 0; i < 13; i++) {
				for(int j = 0; j < 13; j++) {
					for(int k = 0; k < BIN_COUNT; k++) {
						oneBinTable[i][j][k]        = file.readDouble();
						for(int l = 0; l < BIN_COUNT; l++) {
							twoBinTable[i][j][k][l] = file.readDouble();
							for(int m = 0; m < BIN_COUNT; m++) {
								threeBinTable[i][j][k][l][m] = file.readDouble();	
							}
						}
					}
				}
			}
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public double getValue(Card a, Card b, int bin) {
		int rank1 = a.getRank();
		int rank2 = b.getRank();
		boolean suited = (a.getSuit() == b.getSuit());
		
		if((rank1 < rank2 && suited) || (rank1 > rank2 && !suited)) {
			int tmp = rank1;
			rank1 = rank2;
			rank2 = tmp;
		}
		return oneBinTable[rank1][rank2][bin];
	}

	public double getValue2D(Card a, Card b, int bin1, int bin2) {
		int rank1 = a.getRank();
		int rank2 = b.getRank();
		boolean suited = (a.getSuit() == b.getSuit());
		
		if((rank1 < rank2 && suited) || (rank1 > rank2 && !suited)) {
			int tmp = rank1;
			rank1 = rank2;
			rank2 = tmp;
		}
		return twoBinTable[rank1][rank2][bin1][bin2];
	}

	/** Generates the buckets information and saves it to the specified file. */
	public static void generateTable(String filename) {
		try {
			BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(new File(filename)));
			ostream.write("<table>\n".getBytes());
			
			for(int i = 0; i < 13; i++) {
				for(int j = 0; j < 13; j++) {
					StringBuffer buff = new StringBuffer();
					// Since i > j marks the suited case, each of the 169 classes is produced
					// exactly once. The diagonal and i < j give pairs and offsuit hands.
					appendDist(i, j, i > j, buff);
					ostream.write(buff.toString().getBytes());
					System.out.println(buff.toString());
				}
			}
			ostream.write("</table>\n".getBytes());
			ostream.close();			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private static String handName(int rank1, int rank2) {
		if(rank1 > rank2) {
			return ""+Card.getRankChar(rank1)+Card.getRankChar(rank2);
		} else {
			return ""+Card.getRankChar(rank2)+Card.getRankChar(rank1);
		}
	}

	public static void appendDist(int rank1, int rank2, boolean spade, StringBuffer buff) {
		// Both cards use suit index 1 when suited. Otherwise the second card takes suit index 3.
		Card card1 = new Card(rank1, 1);
		Card card2 = new Card(rank2, spade ? 1 : 3);		
		Deck deck  = new Deck();
		int[] preflopCounts  = new int[BIN_COUNT];
		int[][]   turnCounts = new int[BIN_COUNT][BIN_COUNT];
		int[][][] riverCounts= new int[BIN_COUNT][BIN_COUNT][BIN_COUNT];
		double val        = 0;

		for(int k = 0; k < SAMPLE_COUNT; k++) {
			// The deck is reset for every sample so the flop is dealt from the 50 cards left after
			// removing the hole cards.
			deck.reset(); deck.extractCard(card1); deck.extractCard(card2);
			Hand flopHand = new Hand();
			flopHand.addCard(deck.dealCard());
			flopHand.addCard(deck.dealCard());
			flopHand.addCard(deck.dealCard());
			// Averages over every remaining turn and river pair. For example, 0.63 falls in flop
			// bucket 6, and exactly 1.0 is clamped from 10 into bucket 9.
			val = averageRank(card1, card2, flopHand, deck);
			if(k % 25 == 0) {System.out.println(k+") "+card1+"-"+card2+"/"+flopHand+": "+val);}
			int flopBucket = (int)(val * 10.0d);
			if(flopBucket == BIN_COUNT) {flopBucket--;}
			preflopCounts[flopBucket]++; 
			// Each turn card is dealt, evaluated over all river cards, and then removed and
			// returned with replaceCard. This keeps the flop hand at three cards for the next
			// iteration.
			for(int i = 0; i < TURN_SAMPLES; i++) {
				Card turnCard = null;
				turnCard = deck.dealCard(); flopHand.addCard(turnCard);
				val = averageRankSingle(card1, card2, flopHand, deck);
				int turnBucket = (int)(val * 10.0d);
				if(turnBucket == BIN_COUNT) {turnBucket--;}
				turnCounts[flopBucket][turnBucket]++;
				for(int j = 0; j < RIVER_SAMPLES; j++) {
					Card riverCard = deck.dealCard(); flopHand.addCard(riverCard);
					val = getHandRank(card1, card2, flopHand, deck);
					int riverBucket = (int)(val * 10.0d);
					if(riverBucket == BIN_COUNT) {riverBucket--;}
					riverCounts[flopBucket][turnBucket][riverBucket]++;
					// Undoing the river card keeps flopHand at four cards for the next river
					// sample.
					flopHand.removeCard(); deck.replaceCard(riverCard);
				}
				flopHand.removeCard(); deck.replaceCard(turnCard);
			} // turn bucket loop
		} // outer loop		
		buff.append("<dist hand=\""+handName(rank1, rank2)+"\" suited=\""+spade+"\">\n");
		for(int i = 0; i < BIN_COUNT; i++) {
			if(preflopCounts[i] > 0) {
				buff.append("\t<bin num=\""+i+"\" total=\""+preflopCounts[i]+"\" value=\"");
				// Flop values are fractions of all 500 samples. If 120 flops land in bin 6, the
				// value is 0.24.
				buff.append(preflopCounts[i]/(double)SAMPLE_COUNT+"\">\n");
				int sum = sum(turnCounts[i]);
				for(int j = 0; j < BIN_COUNT; j++) {
					if(turnCounts[i][j] > 0) {
						buff.append("\t\t<bin num=\""+j+"\" total=\""+turnCounts[i][j]+"\"");
						// Turn values are normalised within their flop bin, and river values
						// within their flop and turn pair, so each nested level sums to 1. Bins
						// with a zero count are not written.
						buff.append(" value=\""+turnCounts[i][j]/(double)sum+"\">\n");
						int sum2 = sum(riverCounts[i][j]);
						for(int l = 0; l < BIN_COUNT; l++) {
							if(riverCounts[i][j][l] > 0) {
								buff.append("\t\t\t<bin num=\""+l+"\" total=\""+riverCounts[i][j][l]+"\"");
								buff.append(" value=\""+riverCounts[i][j][l]/(double)sum2+"\">");
								buff.append(" </bin>\n");
							}
						}
						buff.append("\t\t</bin>\n");
					}
				}
				buff.append("\t</bin>\n");
			}						
		}
		buff.append("</dist>\n");
	}
	
	/**
	 * Sums only the first BIN_COUNT entries, which covers the whole count arrays built in
	 * appendDist.
	 */
	private static int sum(int[] arr) {
		int returnval = 0;
		for(int i = 0; i < BIN_COUNT; i++) {
			returnval += arr[i];
		}
		return returnval;
	}

	public static double averageRank(Card card1, Card card2, Hand flopHand, Deck deck) {
		int count = 0;
		double total = 0;
		// Positions from the top index to 51 are the undealt cards. Each unordered pair is visited
		// once, added as turn and river, scored, and then removed.
		for(int k = deck.getTopCardIndex(); k < 52; k++) {
			flopHand.addCard(deck.getCard(k));
			for(int j = k+1; j < 52; j++) {							
				flopHand.addCard(deck.getCard(j));
				total += HandEvaluator.handRank(card1, card2, flopHand);
				count++;
				flopHand.removeCard();
			}
			flopHand.removeCard();
		}
		return total / count;
	}
	
	/**
	 * Same as averageRank but completes only one card, so it is used with a four-card board.
	 */
	public static double averageRankSingle(Card card1, Card card2, Hand flopHand, Deck deck) {
		int count = 0;
		double total = 0;
		for(int k = deck.getTopCardIndex(); k < 52; k++) {
			Card tmp = deck.getCard(k);
			flopHand.addCard(tmp);
			total += HandEvaluator.handRank(card1, card2, flopHand);
			count++;
			flopHand.removeCard();
		}
		return total / count;
	}
	
	/**
	 * The deck argument is not consulted. The rank is taken on the five-card board as it stands.
	 */
	public static double getHandRank(Card card1, Card card2, Hand flopHand, Deck deck) {
		return HandEvaluator.handRank(card1, card2, flopHand);
	}
	
	/** Sums each bin of the distribution weighted by the cumulative
	 * middle of the corresponding start bin. */
	public static double weightedSum(double[] distribution, double[] startBins) {
		double sum = 0;
		for(int i = 0; i < BIN_COUNT; i++) {
			// determine middle of bucket
			double bucketMiddle = startBins[i]/2;
			for(int j = 0; j < i; j++) {				
				bucketMiddle += startBins[j];
			}
			// how likely it is in this bucket * middle of bucket
			sum += distribution[i] * bucketMiddle;
		}
		return sum;
	}

	public static double[] histogram(Hand current) {
		// Twenty equal-width buckets over the [0,1] hand-rank range.
		double[] returnval = new double[20];

		Deck deck = new Deck(); deck.extractHand(current);
		// The board's ranks are computed once and reused for every opponent pair in the loop.
		NChoose2IntTable nc = HandEvaluator.getRanks(current);
		double result = 0;
		for(int i = deck.getTopCardIndex(); i < 52; i++) {
			Card c1 = deck.getCard(i); deck.extractCard(c1); 
			for(int j = (i+1); j < 52; j++) {
				Card c2 = deck.getCard(j); deck.extractCard(c2);
				result = HandEvaluator.handRank(c1, c2, nc, deck);
				// Pulls 1.0 just below 1 so it indexes bucket 19 instead of 20.
				if(result == 1.0) {result -= 0.000001;}
				returnval[(int)(result*returnval.length)]++;
				deck.replaceCard(c2);				
			}
			deck.replaceCard(c1);
		}
		// Scales by the tallest bucket, so the result peaks at exactly 1.0 rather than summing to
		// 1.
		double maxcount = returnval[0];
		for(int i = 1; i < returnval.length; i++) {
			if(returnval[i] > maxcount) {maxcount = returnval[i];}
		}
		for(int i = 0; i < returnval.length; i++) {
			returnval[i] = returnval[i] / maxcount;
		}
		return returnval;
	}
}
