/*
 * Posts a map of parameters to a URL as a form-encoded body and keeps the server's text reply.
 * send builds the query string and calls postData. When a parent component was given, it asks the
 * user after each failed attempt whether to try again. getResponse only returns the reply stored
 * by the last send, so it must be called after send.
 */
package com.velravik.desktop.payment;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JOptionPane;

public class PaymentRequest {
    
    private String url;
    /**
     * This raw map must hold String keys and values, and each constructor replaces this initial
     * map with its argument.
     */
    private HashMap params = new HashMap();
    private Component parentComponent = null;
    /**
     * Holds the last reply, or null when the latest attempt failed or the server sent an empty
     * body.
     */
    private String response;
    
    public PaymentRequest ( String url, HashMap params ) {
        super();
        this.url = url;
        this.params = params;
    }
    
    
    public PaymentRequest ( String url, HashMap params, Component parentComponent ) {
        super();
        this.url = url;
        this.params = params;
        this.parentComponent = parentComponent;
    }
    
    public boolean send() {
        String query = "";
        try {
            // Entries with a null key or null value are skipped, as is a key that is the same
            // object as the "" literal. Pairs follow the map's iteration order, and values are
            // UTF-8 URL-encoded while keys are appended as they are; e.g. {a="x y"} yields
            // "a=x+y&".
            for ( String key : (Set<String>) params.keySet() ) {
                String val = (String) params.get(key);
                if (key==null || key=="" || val == null) continue;
                query += key+"="+URLEncoder.encode(val,"UTF-8")+"&";
            }
            // The trailing '&' is dropped only when at least one pair was added, so an empty map
            // posts an empty body.
            if (!query.equalsIgnoreCase("")) query = query.substring(0,query.length()-1);
        } catch( UnsupportedEncodingException ex ) {
            ex.printStackTrace();
            return false;
        }
        // The loop runs at least once and repeats only while the reply is null, a parent exists
        // for the dialog and the user picks Yes. Without a parent, a failure returns false after
        // one attempt.
        do {
            response = postData(query);
        } while (response == null
                && parentComponent != null
                && JOptionPane.showConfirmDialog(parentComponent,
                    "Unable to contact the payment server.  Please ensure\n" +
                    " you are connected to the internet.\n\n" +
                    "Would you like to try the connection again?",
                    "Internet Connection Error",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
        
        return (response != null);
    }
    
    public String getResponse() {
        return response;
    }
    
    private String postData( String data ) {
        // A malformed URL or any I/O failure yields null, which send treats as a failed attempt.
        try {
            final URL url = new URL(this.url);

            URLConnection uc = url.openConnection();
            uc.setDoInput(true);
            // Output must be enabled before getOutputStream is called; the body is written and
            // closed before the input is read.
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            uc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

            DataOutputStream out = new DataOutputStream(uc.getOutputStream());
            if( data != null && data.length() > 0 ) {
                // writeBytes keeps only the low byte of each char, which is enough for the
                // URL-encoded values.
                out.writeBytes(data);
                out.flush();
            }
            out.close();

            DataInputStream in = new DataInputStream(uc.getInputStream());
            // The reply is decoded with the platform default charset.
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));

            // Lines are rejoined with '\n', and the final one is cut off below; e.g. a reply of
            // "OK\r\n" becomes "OK", and an empty body gives null.
            String line = rd.readLine();
            StringBuffer sb = new StringBuffer(); // stores the response data
            while (line != null) {
                sb.append(line);
                sb.append('\n');
                line = rd.readLine();
            }
            in.close();

            String response = null;
            if (sb.length() > 0) {
                response = sb.substring(0, sb.length()-1);
            }
            return response;
            
         } catch (MalformedURLException me) {
            return null;
         } catch (IOException ie) {
            return null;
         }
    }
}
