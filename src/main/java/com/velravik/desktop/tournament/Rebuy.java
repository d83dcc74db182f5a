/*
 * Holds one rebuy setting (a level, a count, chips and cost) and moves it to and from XML.
 * toXmlString writes all four values as attributes of a single empty rebuy element; fromXml reads
 * them from a DOM element and fromAttributes from SAX attributes. Both readers check the
 * attributes in the order level, num, chips, cost and stop at the first missing or unparsable one,
 * returning null rather than a partly filled object.
 */
package com.velravik.desktop.tournament;

import com.velravik.desktop.app.Messages;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class Rebuy {

   int level;
   int num;
   double chips;
   double cost;
   
   /**
    * Package-private, so code outside this package gets instances through fromXml or
    * fromAttributes.
    */
   Rebuy(int level, int num, double chips, double cost) {
      this.level = level;
      this.num = num;
      this.chips = chips;
      this.cost = cost;
   }
   
   
   public int getLevel() {
      return this.level;
   }
   
   
   public int getNum() {
      return this.num;
   }
   
   
   public double getChips() {
      return this.chips;
   }
   
   
   public double getCost() {
      return this.cost;
   }
   
   
   /**
    * Doubles use Java's default formatting, so 1500 chips appear as chips="1500.0";
    * Double.parseDouble in both readers accepts that form for chips and cost.
    */
   public String toXmlString() {
      StringBuffer sb = new StringBuffer();
      sb.append("<rebuy"); 
      sb.append(" level=\"" + this.getLevel() + "\"");
      sb.append( " num=\"" + this.getNum() + "\"");
      sb.append( " chips=\"" + this.getChips() + "\"");
      sb.append( " cost=\"" + this.getCost() + "\"");
      sb.append(" />");      
      
      return sb.toString();
   }
   
   
   public static Rebuy fromXml(Element rebuyElement) {
      // Cleared by the first failing step; every later block then skips, so only the first problem
      // is logged.
      boolean scc = true;
      Rebuy r = null;
      
      // The -1 values are never returned, because any failure leaves r null and success overwrites
      // all four.
      int level = -1;
      int num = -1;
      double chips = -1;
      double cost = -1;
      
      
      if (scc) {
         if ( rebuyElement.hasAttribute("level") ) {
            try {
               // Any exception from parsing, not only NumberFormatException, is caught, logged
               // together with the element, and ends the parse.
               level = Integer.parseInt(rebuyElement.getAttribute("level"));
            } catch (Exception e) {
               Messages.error("Can't parse an integer level out of the rebuyElement!");
               Messages.error(rebuyElement.toString());
               e.printStackTrace();
               scc = false;
            }
         } else { scc = false; Messages.error("No level with rebuy element!");  Messages.error(rebuyElement.toString());  }
      }
      
      
      if (scc) {
         if ( rebuyElement.hasAttribute("num") ) {
            try { num = Integer.parseInt(rebuyElement.getAttribute("num"));
            } catch (Exception e) {
               Messages.error("Can't parse an integer #of rebuys out of the rebuyElement!");
               Messages.error(rebuyElement.toString());
               e.printStackTrace();
               scc = false;
            }
         } else { scc = false; Messages.error("No #of rebuys with rebuy element!");  Messages.error(rebuyElement.toString());  }
      }
         
      
      if (scc) {
         if ( rebuyElement.hasAttribute("chips") ) {
            try { chips = Double.parseDouble(rebuyElement.getAttribute("chips")); } 
            catch (Exception e) {
               Messages.error("Can't parse a legal double #of chips out of the rebuyElement!");
               Messages.error(rebuyElement.toString());
               e.printStackTrace();
               scc = false;
            }
         } else { scc = false; Messages.error("No chips with rebuy element!");  Messages.error(rebuyElement.toString());  }
      }
      
      
      if (scc) {
         if ( rebuyElement.hasAttribute("cost") ) {
            try { cost = Double.parseDouble(rebuyElement.getAttribute("cost")); } 
            catch (Exception e) {
               Messages.error("Can't parse a legal double cost out of the rebuyElement!");
               Messages.error(rebuyElement.toString());
               e.printStackTrace();
               scc = false;
            }
         } else { scc = false; Messages.error("No cost with rebuy element!");  Messages.error(rebuyElement.toString());  }
      }
      
      
      // Built only when all four attributes were present and parsed.
      if (scc) {
         r = new Rebuy(level, num, chips, cost);
      }
      
      return r;
   }
   
   /**
    * A missing attribute is logged and gives null, as in fromXml, but a malformed number is not
    * caught here: Integer.parseInt or Double.parseDouble throws NumberFormatException to the
    * caller.
    */
   public static Rebuy fromAttributes(Attributes attribs) {
      Rebuy r=null;
      boolean scc = true;
      
      int level=-1;
      int num=-1;
      double chips=-1;
      double cost=-1;
      
      String levelStr= attribs.getValue("level");
      String numStr= attribs.getValue("num");
      String chipsStr= attribs.getValue("chips");
      String costStr= attribs.getValue("cost");
      
      // Level is checked first without an scc guard, since nothing can have failed yet.
      if ( levelStr != null) {
         level = Integer.parseInt(levelStr); 
      } else {   scc = false; Messages.error("Rebuy parse err: level");  }
      
      if (scc) {
         if (numStr != null) {
            num = Integer.parseInt(numStr);
         } else {   scc = false; Messages.error("Rebuy parse err: num"); }
      }
      
      if (scc) {
         if (chipsStr != null) {
            chips = Double.parseDouble(chipsStr);
         } else {  scc = false;  Messages.error("Rebuy parse err: chips");  }
      }
      
      if (scc) {
         if (costStr != null)  {
            cost = Double.parseDouble(costStr);
         } else {  scc = false;  Messages.error("Rebuy parse err: cost");   }
      }
      
      if (scc) {
         r = new Rebuy(level, num, chips, cost);
      }
      
      return r;
   }
   
   

}
