/*
 * Requests a trial license by encrypting this machine's identifier, the installation id and a
 * given identity with the public key. The result is posted with the build origin to a trial URL.
 * submitTrialRequest drives buildTrialToken, which borrows ActivationClient's key parser. A
 * missing key, a missing machine id or an encoding failure makes both methods return null before
 * any request is sent.
 */
package com.velravik.desktop.licensing;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.licensing.keycode.HttpPoster;
import com.velravik.desktop.licensing.keycode.MachineIdentifier;
import com.velravik.desktop.licensing.keycode.RsaEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The client for requesting a trial license.
 * Produces a RSA-encrypted request token by combining the identifier of this
 * machine, the installation id and the given identity, and sends it to the
 * license server.
 */
public class TrialRequestClient {
    // the pipe we separate with
    protected static final char SEPARATOR = '|';
    private static final String PROPERTIES_FILE = "poki.properties";
    /**
     * Taken from a system property when the class loads, with a built-in default.
     */
    private static final String TRIAL_URL = System.getProperty("velravik.legacy.trial.url", "http://www.license-server.example/private/trial_request.php");
    
    /** prepare a request for this email (produce a string). */
    public String buildTrialToken(String identity) {
        RsaEncoder decoder = loadPublicKey(PROPERTIES_FILE);
        if (decoder == null) 
        	return null;
        
        String origin = Messages.getInstallationId();
        String machine = MachineIdentifier.getMachineId();
        if (machine == null) return null;
        
        // The field order differs from ActivationClient's token, with machine first and identity
        // last; for example, machine M1, installation O and identity a@b give "M1|O|a@b".
        String token = machine + SEPARATOR + origin + SEPARATOR + identity;
        // The plain token is logged before encryption.
        Messages.log("REQUEST: " + token);
        String encrypted = decoder.encode(token);
        if (encrypted != null) return encrypted;
        return null;
    }
    
    private RsaEncoder loadPublicKey(String path) {
        return ActivationClient.parsePublicKey(getClass().getResourceAsStream(path));
    }
    
    /** 
     * requests a trial license online.
     * sends the encrypted request token and the build origin.
     */
    public String[] submitTrialRequest(String email) {
        HttpPoster poster = new HttpPoster();
        Object code = null;
        
        String msg = buildTrialToken(email);
        if (msg == null) return null;
        
        // send the new token in a key string pair
        try {
            // The form body has two URL-encoded fields, code and borigin, matching the activation
            // request.
            code = "code=" + URLEncoder.encode(msg, "UTF-8");
            code = ((String)code) + "&borigin=" + URLEncoder.encode(Messages.getBuildOrigin(), "UTF-8");
            System.out.println("POSTING:" + ((String)code));
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
        
        if (code == null) return null;
        return poster.postAndSplit(TRIAL_URL, (String)code);
    }
}
