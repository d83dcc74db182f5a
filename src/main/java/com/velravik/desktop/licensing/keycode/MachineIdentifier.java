/*
 * Computes the host ids of this computer once per process. The first is hashed from the operating
 * system's machine id, then one is hashed from each non-loopback adapter's hardware address, in
 * adapter-name order, without duplicates. The list is cached in a static field under the class
 * lock and callers get copies, so getMachineId and every caller see the same stable order.
 */
package com.velravik.desktop.licensing.keycode;

import com.velravik.desktop.license.MachineId;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * The legacy host ids that activation tokens are bound to, in the form {@code 189f-b69d-59ff-e7d8}:
 * one derived from the operating system's machine id and one per network adapter with a hardware
 * address. Any of them matches this computer.
 */
public final class MachineIdentifier {

    /** Returned when this computer has no usable id. */
    public static final String INVALID_ID = "0000-0000-0000-0000";

    /**
     * Filled on the first call of getAllMachineIds and never refreshed, so adapters added later
     * are not seen while the process runs.
     */
    private static String[] cachedIds;

    private MachineIdentifier() {
    }

    /** The main id of this computer, {@link #INVALID_ID} when there is none. */
    public static String getMachineId() {
        String[] ids = getAllMachineIds();
        // Index 0 is the platform id when one was read, else the first adapter by name.
        return ids.length == 0 ? INVALID_ID : ids[0];
    }

    /** All ids of this computer: the operating system's first, then one per adapter by name. */
    public static synchronized String[] getAllMachineIds() {
        if (cachedIds == null) {
            List<String> ids = new ArrayList<>();
            String platformId = MachineId.readPlatformId();
            if (platformId != null) {
                // The platform id is trimmed and lower-cased before hashing, so differences in
                // case or surrounding whitespace give the same id.
                ids.add(toHostId(platformId.trim().toLowerCase().getBytes(StandardCharsets.UTF_8)));
            }
            try {
                List<NetworkInterface> adapters =
                        Collections.list(NetworkInterface.getNetworkInterfaces());
                // Sorting by name makes the order independent of how the system lists adapters.
                adapters.sort((a, b) -> a.getName().compareTo(b.getName()));
                for (NetworkInterface adapter : adapters) {
                    byte[] address = adapter.getHardwareAddress();
                    if (address != null && address.length > 0 && !adapter.isLoopback()) {
                        ids.add(toHostId(address));
                    }
                }
            } catch (Exception e) {
                // A failure while listing or reading any adapter stops the loop but keeps the ids
                // found so far.
                System.err.println("machine id: network adapters not read: " + e);
            }
            // distinct keeps the first occurrence, so two adapters with the same address count
            // once and the order is kept.
            cachedIds = ids.stream().distinct().toArray(String[]::new);
        }
        return cachedIds.clone();
    }

    /** Four groups of four hex digits taken from the SHA-256 of the source bytes. */
    private static String toHostId(byte[] source) {
        try {
            // Formats only the first 8 of the 32 digest bytes, which gives 16 hex digits that are
            // then split into four groups of four.
            String hex = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(source), 0, 8);
            return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12)
                    + "-" + hex.substring(12, 16);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is an algorithm that every Java platform must provide, so this is not
            // expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
