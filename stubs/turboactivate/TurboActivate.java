/*
 * Needs no native library: the constructor only keeps the version id, which appears solely in
 * GetPKey's error message.
 */
package turboactivate;

import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the Java wrapper of the native TurboActivate licensing SDK, which is not available
 * here. It holds no product key and reaches no activation service: no key is ever valid,
 * {@link #CheckAndSavePKey} accepts none, and activation and trial extension fail.
 */
public class TurboActivate {

    private final String versionGuid;

    /**
     * @param versionGuid the product version's id at the activation service
     */
    public TurboActivate(String versionGuid) throws TurboActivateException,
            UnsupportedEncodingException {
        this.versionGuid = versionGuid;
    }

    /** Whether a valid product key is stored here: never. */
    public boolean IsProductKeyValid() throws TurboActivateException {
        return false;
    }

    /** The stored product key: there is none. */
    public String GetPKey() throws TurboActivateException {
        throw new TurboActivateException("No product key is stored for " + versionGuid + ".");
    }

    /** Checks and stores a product key: no key is accepted. */
    public boolean CheckAndSavePKey(String productKey) throws TurboActivateException {
        // The key argument is ignored, so every key gets false rather than an error.
        return false;
    }

    /** Activates the stored key: fails, no activation service is available. */
    public void Activate() throws TurboActivateException {
        throw new TurboActivateException("Activation failed: no activation service is available.");
    }

    /** Extends the trial with an extension key: fails, no activation service is available. */
    public void ExtendTrial(String extensionKey) throws TurboActivateException {
        throw new TurboActivateException(
                "Trial extension failed: no activation service is available.");
    }
}
