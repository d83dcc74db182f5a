/*
 * Fetches and reads the XML update feed: getFeedUrls picks the addresses, fetchFeed tries them in
 * turn with one HttpClient, and parseFeed builds a DOM with DOCTYPEs refused. findRelease reads
 * the multi-version release list for one OS into an immutable Release, parseVersion turns
 * "major.minor" into major*100+minor, and isVersionAllowed together with getLicenseVersionLimit
 * compares a build with the key's major limit. buildInstallCommand turns a downloaded file into a
 * process command for Windows or macOS. All members are static and the class keeps no mutable
 * state.
 */
package com.velravik.desktop.download;

import com.velravik.desktop.Licensing;
import com.velravik.desktop.license.LicenseData;
import com.velravik.desktop.license.LicenseManager;
import com.velravik.desktop.license.LicenseRules;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shared logic for reading the auto-update XML feed — both the legacy
 * single-build feed and the multi-version release list — used by
 * {@link RegistrationCheck}.
 *
 * The feed is fetched over HTTPS. {@code -Dpokergenius.updates.feed=} can
 * point it at other addresses outside release builds (see {@link #getFeedUrls()}).
 */
public final class UpdateFeed {

    /** Feed URLs (HTTPS); {@code -Dvelravik.updates.url=} points this default at another server. */
    public static final List<String> UPDATE_URLS = List.of(System.getProperty("velravik.updates.url",
            "https://www.vendor.example/updates/updates.xml"));

    /** Set to {@code on} to enable automatic updates outside release builds. */
    public static final String UPDATES_PROPERTY = "velravik.updates";

    /** Property redirecting the feed URL(s) — a comma-separated list. In release it's ignored, the host is fixed. */
    public static final String FEED_PROPERTY = "velravik.updates.feed";

    /**
     * Whole-string match of two digit groups, so "5.2.1", "v5.2" and "5" all fail.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)");
    /**
     * Exactly 64 hex digits in either case; findRelease lowercases a match.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("[0-9a-fA-F]{64}");

    /** A single build from {@code <release>}. */
    public static final class Release
    {
        /** Version string as in the feed (e.g. {@code "5.2"}). */
        public final String version;
        /** Numeric version {@code major*100+minor}, as in {@code Messages.getVersionCode()}. */
        public final int versionCode;
        /** Download URL for exactly this OS. */
        public final URL url;
        /** Distribution size in bytes, or {@code -1} if it isn't known. */
        public final long size;
        /** Expected SHA-256 (lowercase hex) or {@code null} if the feed gives none. */
        public final String sha256;

        Release(String version, int versionCode, URL url, long size, String sha256)
        {
            this.version = version;
            this.versionCode = versionCode;
            this.url = url;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    private UpdateFeed() {}

    /** Always on in release builds; elsewhere only when {@link #UPDATES_PROPERTY} is {@code on}. */
    public static boolean isEnabled()
    {
        return Licensing.isRelease() || "on".equalsIgnoreCase(System.getProperty(UPDATES_PROPERTY));
    }

    /** The feed URL(s) to try, in order. Redirectable via {@link #FEED_PROPERTY} only outside release builds. */
    public static List<String> getFeedUrls()
    {
        // Release builds never read the override, so they always use the fixed default list.
        String custom = Licensing.isRelease() ? null : System.getProperty(FEED_PROPERTY);
        if (custom != null && !custom.isBlank())
        {
            List<String> urls = new ArrayList<>();
            // Entries are trimmed and blank ones dropped, so " a , ,b" gives ["a", "b"]; a value
            // made only of commas yields an empty list, which fetchFeed turns into its "no update
            // address" error.
            for (String url : custom.split(","))
            {
                if (!url.isBlank()) urls.add(url.trim());
            }
            return urls;
        }
        return UPDATE_URLS;
    }

    /**
     * Tries the feed URLs in order and parses the first successful response as XML.
     * Throws the last error if none of them works.
     */
    public static Document fetchFeed(List<String> urls) throws IOException
    {
        // One client serves every attempt: 15 s to connect, normal redirects followed, the default
        // proxy selector used; each request also has a 30 s overall timeout.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .proxy(ProxySelector.getDefault())
                .build();
        // Initial value, thrown only when the list is empty.
        IOException last = new IOException("no update address");
        for (String url : urls)
        {
            try
            {
                HttpResponse<byte[]> resp = client.send(
                        HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET().build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                // Any final status other than 200, after redirects have been followed, counts as a
                // failure and moves on to the next address.
                if (resp.statusCode() != 200) throw new IOException(url + ": HTTP " + resp.statusCode());
                return parseFeed(resp.body());
            }
            catch (InterruptedException e)
            {
                // An interrupt stops the whole loop at once and restores the thread's interrupt
                // flag instead of trying the remaining addresses.
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
            catch (IOException | RuntimeException e)
            {
                // Runtime failures, such as a malformed address rejected by URI.create, are
                // wrapped so callers only see IOException; the last failure is the one thrown.
                last = (e instanceof IOException) ? (IOException) e : new IOException(e);
                System.err.println("update feed " + url + ": " + e);
            }
        }
        throw last;
    }

    /** Parses the feed with DOCTYPE declarations forbidden and entity expansion off. */
    public static Document parseFeed(byte[] body) throws IOException
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Because DOCTYPE declarations are refused outright, a feed containing one fails to
            // parse and fetchFeed moves on to the next address.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setExpandEntityReferences(false);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        }
        catch (Exception e)
        {
            throw new IOException("update feed is not valid XML: " + e.getMessage(), e);
        }
    }

    /**
     * Numeric version: {@code major*100+minor}, as in {@code Messages.getVersionCode()}. -1 for a string that isn't like "A.B".
     */
    public static int parseVersion(String version)
    {
        // null is treated as "" and surrounding blanks are trimmed; "5.2" gives 502 and "5.10"
        // gives 510.
        Matcher m = VERSION_PATTERN.matcher(version == null ? "" : version.trim());
        if (!m.matches()) return -1;
        return 100 * Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2));
    }

    /** Name of the running OS: {@code windows} / {@code mac} / {@code linux}. */
    public static String currentOs()
    {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Any name that starts with neither windows nor mac, FreeBSD for example, is treated as
        // linux.
        return os.startsWith("windows") ? "windows" : os.startsWith("mac") ? "mac" : "linux";
    }

    /**
     * Finds the {@code <release>} for this OS or {@code null} if there is none or it is malformed.
     */
    public static Release findRelease(Element root, String os)
    {
        NodeList releases = root.getElementsByTagName("release");
        for (int i = 0; i < releases.getLength(); i++)
        {
            Element r = (Element) releases.item(i);
            // Only the first release whose os attribute matches, ignoring case, is considered;
            // matching entries after it are never reached.
            if (!os.equalsIgnoreCase(r.getAttribute("os"))) continue;
            String version = r.getAttribute("version");
            int code = parseVersion(version);
            String sha256 = r.getAttribute("sha256");
            try
            {
                // The url attribute must be absolute; a relative or empty value makes URI.create
                // or toURL throw, and the catch rejects the release.
                URL u  = URI.create(r.getAttribute("url")).toURL();
                // An empty size means unknown (-1); a size that is not a number is rejected
                // through the catch.
                long size = r.getAttribute("size").isEmpty() ? -1L : Long.parseLong(r.getAttribute("size"));
                // A version not of the form "A.B", or a sha256 that is present but not 64 hex
                // digits, rejects the release; an empty sha256 is allowed and stored as null.
                if (code < 0 || (!sha256.isEmpty() && !SHA256_PATTERN.matcher(sha256).matches())) return null;
                return new Release(version, code, u, size, sha256.isEmpty() ? null : sha256.toLowerCase(Locale.ROOT));
            }
            catch (Exception e)
            {
                // A rejected release ends the search with null, and RegistrationCheck then falls
                // back to the legacy update element.
                System.err.println("update feed: bad release for " + os + ": " + e);
                return null;
            }
        }
        return null;
    }

    /**
     * Whether this release is suitable for a key version limited to {@code maxMajor}.
     * @param maxMajor Major version limit of the key; {@code null} — unlimited.
     */
    public static boolean isVersionAllowed(Integer maxMajor, int versionCode)
    {
        // A null maxMajor means no limit, so every version passes; otherwise the major derived by
        // LicenseRules.toMajorVersion must not exceed maxMajor.
        return maxMajor == null || LicenseRules.toMajorVersion(versionCode) <= maxMajor;
    }

    /**
     * Major version limit of the current key. {@code null} — unlimited.
     */
    public static Integer getLicenseVersionLimit()
    {
        if (!Licensing.isLicensingOn()) return null; // licensing off: no limit
        LicenseManager manager = com.velravik.desktop.g.activation.LicenseManager.getLicense();
        LicenseData data = (manager == null) ? null : manager.getLicense();
        // The limit applies only when licensing is on and a licensed manager with license data
        // exists; in every other case, including no manager, null (no limit) is returned.
        return (manager != null && manager.isLicensed() && data != null) ? data.getMaxMajorVersion() : null;
    }

    /**
     * Command that installs the already-downloaded {@code installer}:
     * Windows — starting the installer, macOS — {@code unzip}-ing it into
     * {@code /Applications}. For all other OSes it returns an empty list.
     */
    public static List<String> buildInstallCommand(File installer, String os)
    {
        if ("windows".equals(os))
        {
            // The empty string is start's window-title argument, so the installer path is not
            // taken as the title.
            return List.of("cmd.exe", "/c", "start", "", installer.getAbsolutePath());
        }
        else if ("mac".equals(os))
        {
            // unzip extracts into /Applications/, overwriting existing files (-o) without listing
            // them (-q).
            return List.of("/usr/bin/unzip", "-o", "-q", installer.getAbsolutePath(), "-d", "/Applications/");
        }
        return List.of();
    }
}
