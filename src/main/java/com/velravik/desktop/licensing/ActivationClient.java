/*
 * Builds an RSA-encrypted activation token from a license identity, this machine's identifier and
 * an origin, then posts it with the build origin to an activation URL and returns the server's
 * split reply. submitActivation calls buildActivationToken, which loads the public key from a
 * properties resource through parsePublicKey. If any piece along the way is missing, both methods
 * return null. setOrigin changes the origin used in later tokens; without it the installation id
 * is used. parsePublicKey is static and protected so that TrialRequestClient can reuse it.
 */
package com.velravik.desktop.licensing;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.licensing.keycode.HttpPoster;
import com.velravik.desktop.licensing.keycode.MachineIdentifier;
import com.velravik.desktop.licensing.keycode.RsaEncoder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * The client for requesting activation of the license identity.
 * Produces a RSA-encrypted activation token by combining the identity with
 * the identifier of this machine and the origin, using the public key
 * information. The constructed token is sent to the license server.
 */
public class ActivationClient {
    /**
     * Separates the identity, machine id and origin inside the plain token before encryption.
     */
    private static final char SEPARATOR = '|';
    private static final String PROPERTIES_FILE = "poki.properties";
    /**
     * Read once from a system property when the class loads, so changing the property later has no
     * effect on this class.
     */
    private static final String ACTIVATION_URL = System.getProperty("velravik.legacy.activate.url", "http://www.license-server.example/private/activate2.php");
    /**
     * Null means getOrigin falls back to the installation id.
     */
    private String origin = null;
    
    /**
     * prepare a request for this identity (produce a string). 
     */
    public String buildActivationToken(String identity) {
        if (identity == null) 
        	return null;
        // Example: " AB-12-CD " becomes "AB12CD"; only surrounding whitespace and hyphens are
        // removed.
        identity = identity.trim().replaceAll("\\-", "");
        RsaEncoder decoder = loadPublicKey(PROPERTIES_FILE);
        if (decoder == null) 
        	return null;
        
        // the machine identifier ties the request to this host.
        String origin = getOrigin();
        String machine = MachineIdentifier.getMachineId();
        if (machine == null) 
        	return null;
        // Example: identity AB12CD, machine M1 and origin O give "AB12CD|M1|O" before encryption.
        String token = identity + SEPARATOR + machine + SEPARATOR + origin;
        String encrypted = decoder.encode(token);
        if (encrypted != null) 
        	return encrypted;
        
        return null;
    }
    
    /** 
     * tries to activate the license online.
     * sends the encrypted activation token and the build origin.
     */
    public String[] submitActivation(String identity) {
        HttpPoster poster = new HttpPoster();
        Object request = null;
        
        String msg = buildActivationToken(identity);
        if (msg == null) 
        	return null;
        
        try {
            // Both values are URL-encoded as UTF-8 so the encrypted text and the origin survive as
            // form fields.
            request = "code=" + URLEncoder.encode(msg, "UTF-8");
            request = ((String)request) + "&borigin=" + URLEncoder.encode(Messages.getBuildOrigin(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
        
        if (request == null) 
        	return null;
        // When an earlier step returned null, the method has already exited, so nothing reaches
        // the network.
        return poster.postAndSplit(ACTIVATION_URL, (String)request);
    }
    
    /**
     * Sets the origin used in activations.
     * @param origin the origin to use in future activations
     */
    public void setOrigin(String origin) {
        this.origin = origin;
    }
    
    /** The configured or the installation's origin. */
    private String getOrigin() {
        return origin != null ? origin : Messages.getInstallationId();
    }
    
    /**
     * access the public key.
     * Note this method is repeated in LicenseChecker.
     */
    private RsaEncoder loadPublicKey(String path) {
        // getResourceAsStream resolves the name relative to this class's package; a missing
        // resource gives a null stream, whose failure the catch-all below turns into null.
        return parsePublicKey(getClass().getResourceAsStream(path));
    }
    
    /**
     * reads the public key out of a properties-format input stream. 
     * Extract the public.modulus and public.exponent parameters.
     */
    protected static RsaEncoder parsePublicKey(InputStream is) {
        Properties props = null;
        try {
            props = new Properties();
            // Any failure while reading, including a null stream, returns null instead of
            // propagating.
            props.load(is);
            is.close();
        } catch (FileNotFoundException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        } catch (Exception e) {
            return null;
        }
        
        if (props != null) {
            String modulus = props.getProperty("public.modulus");
            String exponent = props.getProperty("public.exponent");
            // parse the string into RSA engine parameters
            try {
                // Both properties are parsed as decimal integers; malformed digits fall through to
                // the null return.
                BigInteger mod = new BigInteger(modulus);
                BigInteger exp = new BigInteger(exponent);
                return new RsaEncoder(mod, exp);
            } catch (NumberFormatException ex) {
            }
        }
        
        return null;
    }
}
