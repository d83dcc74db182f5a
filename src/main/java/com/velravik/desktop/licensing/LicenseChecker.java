/*
 * Decides whether this installation holds a valid license by decrypting stored identity tokens
 * with a public key and matching their fields against this machine and the active identity. The
 * tokens live as one pipe-joined string under the IDENTITY2 preference, read from user preferences
 * first and app preferences second. getIdentities splits that string, and hasValidLicense passes
 * each token to verifyLicense until one passes. A decrypted token must have exactly three
 * pipe-separated fields: identity, machine id and a third value that resolveIdentity returns. A
 * separate key-based path reads XIDENTITY2 and checks it with a KeyGenerator.
 */
package com.velravik.desktop.licensing;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.licensing.keycode.KeyGenerator;
import com.velravik.desktop.licensing.keycode.MachineIdentifier;
import com.velravik.desktop.licensing.keycode.RsaDecoder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Verifies a license identity.
 * Checks the identity tokens that are stored in the configuration and 
 * determines whether one of them is valid.
 */
public final class LicenseChecker {
    /** the file we look in, a properties file. */
    private static final String PROPERTIES_FILE = "poki.properties";
    
    protected static final int SPACE_CODE = 32;
    /**
     * Null means getActiveIdentity falls back to the installation id.
     */
    private String identityOverride = null;
    
    /** 
     * Reads the identity string (encrypted).
     * Returns false if we cannot decrypt it, the public key for instance 
     * might be null or invalid.
     */
    public boolean verifyLicense(String identityString) {
        if (identityString == null || identityString.equals(""))
            return false;
        
        RsaDecoder decoder = loadPublicKey(PROPERTIES_FILE);
        if (decoder == null)
            return false;
        
        // If decode yields null, splitIdentities returns an empty list and the size check below
        // rejects it.
        String plain = decoder.decode(identityString);
        List userData = splitIdentities(plain);
        // Empty middle fields still count, so "a||c" gives three fields; a trailing pipe adds
        // none, so "a|b|" gives two and fails.
        if (userData.size() != 3)
            return false;
        
        String machineIdentifier = MachineIdentifier.getMachineId();
        // Rejecting INVALID_ID here means no key is accepted on a host whose primary id could not
        // be read, even if getAllMachineIds would list others.
        if (machineIdentifier == null || machineIdentifier.equals(MachineIdentifier.INVALID_ID))
            return false;
        
        boolean machineMatches = false;
        String keyIdentifier = (String)userData.get(1);
        // the machine identifier in the key must be this machine's.
        if (machineIdentifier.equalsIgnoreCase(keyIdentifier)) {
            machineMatches = true;
            
        } else {
            // Go through all identifiers of this machine to see if one of them is good.
            String[] keyIds = MachineIdentifier.getAllMachineIds();
            if (keyIds != null) {
                for (int i = 0; i < keyIds.length; i++) {
                    // Comparison ignores case; the loop keeps going after a match, which only sets
                    // the flag again.
                    if (keyIds[i].equalsIgnoreCase(keyIdentifier)) {
                        machineMatches = true;
                    }
                }
            }
        }
        
        // The issued identity must be the active one or name a 2.x version
        // of this product.
        String realIdentity = (String)userData.get(0);
        // Example: with product name "P", "P 2.3.4" is accepted; each place takes one digit, and
        // the dots in the pattern match any character.
        if (realIdentity.equals(getActiveIdentity()) || 
        		realIdentity.matches(Messages.getProductName() + " 2.\\d.\\d")) {
            // This is the only path that can return true, and only when the machine matched.
            return machineMatches;
        }
        
        return false;
    }
    
    /**
     * Resolves the licensed identity, falling back to the product id when
     * no stored identity can be decoded.
     */
    public static String resolveIdentity() {
        // Default result for every path that cannot decode a stored token.
        String identity = Messages.productId;
        
        // With purchasing enabled and a non-empty product id, stored tokens are not consulted.
        if (Messages.isPurchaseEnabled() && Messages.productId.length() > 0) {
            return identity;
        }
        
        // Key-licensed builds use the XIDENTITY2 value when present and skip RSA decoding.
        if (Messages.isKeyLicensed()) {
            String xIdentity = getXIdentity();
            if (xIdentity.length() == 0) {
                return identity;
            } else {
                return xIdentity;
            }
        }
        
        String enc = getFirstIdentity();
        if (enc.length() == 0) {
            return identity;
        }
        
        LicenseChecker checker = new LicenseChecker();
        RsaDecoder decoder = checker.loadPublicKey(PROPERTIES_FILE);
        if (decoder == null) return identity;
        
        // Only the first stored token, the most recently stored one, is decoded here; its third
        // field is returned.
        List ids = checker.splitIdentities(decoder.decode(enc));
        if (ids.size() != 3) return identity;
        return (String)ids.get(2);
    }
    
    /** overrides the identity used when verifying */
    public void setIdentityOverride(String id) {
        identityOverride = id;
    }
    
    /** Returns the override or else the installation id. */
    private String getActiveIdentity() {
        return identityOverride != null ? identityOverride : Messages.getInstallationId();
    }
    
    @SuppressWarnings("unchecked")
    public boolean hasValidLicense() {
        // Verify all of the activation keys we have stored.
        boolean ok = false;
        // Stops at the first token that verifies; an empty preference gives an empty list and
        // false.
        for (String enc : (List<String>) getIdentities()) {
            if (verifyLicense(enc)) {
                ok = true;
                break;
            }
        }
        
        return ok;
    }
    
    /**
     * Returns "" when nothing is stored; when a token exists, the preference is read and split a
     * second time.
     */
    public static String getFirstIdentity() {
        if (getIdentities().size() <= 0) {
            return "";
        } else {
            return (String)getIdentities().get(0);
        }
    }
    
    private static String readIdentityString() {
        // The user value wins; the app value is used only when the user value is empty.
        String idents = Messages.getUserPreferences().get("IDENTITY2", "");
        if (idents.length() <= 0) {
            idents = Messages.getAppPreferences().get("IDENTITY2", "");
        }
        return idents;
    }
    
    public static List getIdentities() {
        ArrayList set = new ArrayList();
        String idents = readIdentityString();
        
        // parse the string (all encrypted).
        int last = 0;
        // Example: "A|B|C" yields A, B and C; "A||B" yields an empty middle entry; a trailing pipe
        // adds no empty entry.
        int next = idents.indexOf((int) '|');
        while (next > -1) {
            set.add(idents.substring(last, next));
            last = next + 1;
            next = idents.indexOf((int) '|', last);
        }
        if (last < idents.length()) {
            set.add(idents.substring(last, idents.length()));
        }
        
        return set;
    }
    
    public static void storeIdentity(String newIdentity) {
        // The new token is prepended to what readIdentityString returns, so the newest token is
        // first in the list.
        Messages.getUserPreferences().put("IDENTITY2", newIdentity 
                + "|" + readIdentityString());
        Messages.getAppPreferences().put("IDENTITY2", newIdentity 
                + "|" + readIdentityString());
    }
    
    /**
     * access the public key.
     * Note this same method already exists in ActivationClient.
     */
    private RsaDecoder loadPublicKey(String path) {
        return parsePublicKey(getClass().getResourceAsStream(path));
    }
    
    /**
     * reads the public key out of a properties-format input stream. Extract the public.modulus and 
     * public.exponent parameters.
     */
    private RsaDecoder parsePublicKey(InputStream is) {
        Properties props = null;
        try {
            props = new Properties();
            // Read errors are only printed, and parsing continues with whatever properties were
            // loaded.
            props.load(is);
            is.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        if (props != null) {
            String modulus = props.getProperty("public.modulus");
            String exponent = props.getProperty("public.exponent");
            // parse the string into RSA engine parameters
            try {
                // Decimal strings; bad digits leave the method returning null.
                BigInteger mod = new BigInteger(modulus);
                BigInteger exp = new BigInteger(exponent);
                return new RsaDecoder(mod, exp);
            } catch (NumberFormatException ex) {
            }
        }
        
        return null;
    }
    
    /**
     * Splits the decrypted identity at the '|' separators.
     * Returns an empty list if the input is null.
     */
    private List splitIdentities(String plain) {
        ArrayList list = new ArrayList();
        int last = 0;
        int next = -1;
        
        if (plain == null) {
            return list;
        }
        
        // Example: "id|mach|x" gives [id, mach, x]; an empty string gives an empty list.
        while (last < plain.length()) {
            next = plain.indexOf((int)'|', last);
            if (next == -1) {
                next = plain.length();
            }
            list.add(plain.substring(last, next));
            last = next + 1;
        }
        
        return list;
    }
    
    public static boolean hasValidXIdentity() {
        String thingy = getXIdentity();
        if (thingy.length() > 0) {
            // Checks the stored key against the check value from Messages; an empty key is never
            // valid.
            return new KeyGenerator().verifyKey(thingy, Messages.getKeyCheckValue());
        } else {
            return false;
        }
    }
    
    public static String getXIdentity() {
        // The user value beats the app value; returns "" when neither is set.
        String thingy = Messages.getAppPreferences().get("XIDENTITY2", "");
        String thingy2 = Messages.getUserPreferences().get("XIDENTITY2", "");
        if (thingy2.length() > 0) {
            return thingy2;
        } else {
            if (thingy.length() > 0) {
                return thingy;
            } else {
                return "";
            }
        }
    }
}
