/*
 * Builds three fixed name-to-code tables once, when the class loads, and answers lookups from
 * them. The country table comes from the JVM's locale data with two entries pinned to the front;
 * the state and province tables are parsed from packed strings. Lookups turn a name the user
 * picked into the code the server takes, passing unknown names through unchanged.
 */
package com.velravik.desktop.payment;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Countries and regions of the billing address with the codes the payment server takes: the
 * ISO 3166 country codes by English name (United States and Canada first), the US states and the
 * Canadian provinces and territories with their postal abbreviations.
 */
public final class CountryList {

    /**
     * Insertion order is display order, which is why all three maps are LinkedHashMaps.
     */
    private static final Map<String, String> COUNTRIES = new LinkedHashMap<>();

    private static final Map<String, String> STATES = new LinkedHashMap<>();

    private static final Map<String, String> PROVINCES = new LinkedHashMap<>();

    static {
        COUNTRIES.put("United States", "US");
        COUNTRIES.put("Canada", "CA");
        // Sorted by English name, so the rest of the list comes out alphabetical.
        Map<String, String> others = new TreeMap<>();
        for (String code : Locale.getISOCountries()) {
            others.put(new Locale("", code).getDisplayCountry(Locale.ENGLISH), code);
        }
        // putIfAbsent keeps United States and Canada in front and with their codes when the locale
        // data yields the same names.
        others.forEach(COUNTRIES::putIfAbsent);
        put(STATES, "Alabama AL|Alaska AK|Arizona AZ|Arkansas AR|California CA|Colorado CO"
                + "|Connecticut CT|Delaware DE|District of Columbia DC|Florida FL|Georgia GA"
                + "|Hawaii HI|Idaho ID|Illinois IL|Indiana IN|Iowa IA|Kansas KS|Kentucky KY"
                + "|Louisiana LA|Maine ME|Maryland MD|Massachusetts MA|Michigan MI|Minnesota MN"
                + "|Mississippi MS|Missouri MO|Montana MT|Nebraska NE|Nevada NV|New Hampshire NH"
                + "|New Jersey NJ|New Mexico NM|New York NY|North Carolina NC|North Dakota ND"
                + "|Ohio OH|Oklahoma OK|Oregon OR|Pennsylvania PA|Rhode Island RI"
                + "|South Carolina SC|South Dakota SD|Tennessee TN|Texas TX|Utah UT|Vermont VT"
                + "|Virginia VA|Washington WA|West Virginia WV|Wisconsin WI|Wyoming WY");
        put(PROVINCES, "Alberta AB|British Columbia BC|Manitoba MB|New Brunswick NB"
                + "|Newfoundland and Labrador NL|Northwest Territories NT|Nova Scotia NS"
                + "|Nunavut NU|Ontario ON|Prince Edward Island PE|Quebec QC|Saskatchewan SK"
                + "|Yukon YT");
    }

    private CountryList() {
    }

    /** Reads "Name CODE|Name CODE|..." into the map. */
    private static void put(Map<String, String> map, String entries) {
        for (String entry : entries.split("\\|")) {
            // The last space splits name from code, so multi-word names survive: "District of
            // Columbia DC" gives "District of Columbia" and "DC". Every entry needs a space.
            int space = entry.lastIndexOf(' ');
            map.put(entry.substring(0, space), entry.substring(space + 1));
        }
    }

    public static String[] getCountryNames() {
        return COUNTRIES.keySet().toArray(new String[0]);
    }

    /** The US states when {@code usStates}, else the Canadian provinces and territories. */
    public static String[] getRegionNames(boolean usStates) {
        return (usStates ? STATES : PROVINCES).keySet().toArray(new String[0]);
    }

    /** The ISO code of a country name; an unknown name is returned as it is. */
    public static String getCountryCode(String name) {
        return COUNTRIES.getOrDefault(name, name);
    }

    /** The postal abbreviation of a state or province; an unknown name is returned as it is. */
    public static String getRegionCode(String name) {
        // States are tried first, then provinces; getRegionCode("Quebec") misses STATES and
        // returns "QC".
        String code = STATES.get(name);
        return code != null ? code : PROVINCES.getOrDefault(name, name);
    }
}
