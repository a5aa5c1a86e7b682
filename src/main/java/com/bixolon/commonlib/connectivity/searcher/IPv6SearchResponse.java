/*
 * Decodes one reply to the IPv6 printer search into device fields and a list of IPv6 addresses. A
 * reply is a fixed 82-byte header followed by zero or more 18-byte address entries. The header
 * holds the six-byte command, a format version byte, an interface type byte, a 6-byte MAC, a
 * 2-byte port, a 2-byte inactivity time and a 64-byte system name. parser() fills the fixed-size
 * buffers in that order, and the getters read them back. The nested IPv6Information class cuts the
 * tail into entries and parses each one.
 */
package com.bixolon.commonlib.connectivity.searcher;

import com.bixolon.commonlib.log.LogService;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPv6SearchResponse {

    private static final String TAG = "IPv6SearchResponse";

    private static final String COMMAND = "bX_Sv6";
    /**
     * Header size: 6 + 1 + 1 + 6 + 2 + 2 + 64 = 82 bytes.
     */
    private static final int BASE_INFORMATION_LENGTH = 82;

    private byte formatVersion;
    private byte interfaceType;
    /**
     * Each buffer's capacity is exactly its field width. clear() resets the write position, so a
     * later put fills the buffer from index 0 again.
     */
    private final ByteBuffer macAddress = ByteBuffer.allocate(6);
    private final ByteBuffer printerPort = ByteBuffer.allocate(2);
    private final ByteBuffer inactivityTime = ByteBuffer.allocate(2);
    private final ByteBuffer systemName = ByteBuffer.allocate(64);
    private final List<IPv6Information> ipInformationList = new ArrayList<>();

    public boolean parser(byte[] bytes) {
        int currentOffset = 0;
        try {
            if (bytes.length < BASE_INFORMATION_LENGTH) {
                LogService.LogE(2, TAG, "Invalid response length : " + bytes.length);
                return false;
            }
            // The tail must hold whole address entries, e.g. 118 bytes is 82 + 2 × 18 and gives
            // two entries, while 101 bytes is rejected.
            if ((bytes.length - BASE_INFORMATION_LENGTH) % IPv6Information.DATA_LENGTH != 0) {
                LogService.LogE(2, TAG, "Invalid response length : " + bytes.length);
                return false;
            }

            ByteBuffer command = ByteBuffer.allocate(6);
            // Copies bytes 0 to 5. The String uses the platform default charset.
            command.put(bytes, currentOffset, command.capacity());
            String receivedCommand = new String(command.array());
            if (!receivedCommand.equals(COMMAND)) {
                LogService.LogE(2, TAG, "Invalid command : " + receivedCommand);
                return false;
            }
            currentOffset += command.capacity();

            // A second parse starts from empty buffers and an empty address list.
            clear();
            // The version byte sits at offset 6 and the interface type at offset 7, leaving
            // currentOffset at 8.
            this.formatVersion = bytes[currentOffset++];
            this.interfaceType = bytes[currentOffset++];

            // Layout from here: MAC at 8 to 13, port at 14 to 15, inactivity time at 16 to 17,
            // system name at 18 to 81, and address entries from 82.
            macAddress.put(bytes, currentOffset, macAddress.capacity());
            currentOffset+=macAddress.capacity();

            printerPort.put(bytes, currentOffset, printerPort.capacity());
            currentOffset+=printerPort.capacity();

            inactivityTime.put(bytes, currentOffset, inactivityTime.capacity());
            currentOffset+=inactivityTime.capacity();

            systemName.put(bytes, currentOffset, systemName.capacity());
            currentOffset+=systemName.capacity();

            // Entries that fail to parse are skipped, and the reply is still accepted with zero
            // addresses.
            ipInformationList.addAll(IPv6Information.parseIpInformationList(Arrays.copyOfRange(bytes, currentOffset, bytes.length)));
            return true;
        } catch (Exception e) {
            // On any failure every field is reset, so no half-filled reply is left behind.
            LogService.LogE(2, TAG, "Error in parser : " + e.getMessage());
            clear();
            return false;
        }
    }

    private void clear() {
        formatVersion = 0;
        interfaceType = 0;
        macAddress.clear();
        printerPort.clear();
        inactivityTime.clear();
        systemName.clear();

        ipInformationList.clear();
    }

    public String getMacAddress() {
        return HexStringUtils.getHexString(macAddress.array(), ':');
    }

    public short getPrinterPort() {
        // Absolute read in ByteBuffer's default big-endian order. For example, bytes 0x23 0x8C
        // give 9100, and values above 32767 come out negative.
        return printerPort.getShort(0);
    }

    public short getInactivityTime() {
        return inactivityTime.getShort(0);
    }

    public String getSystemName() {
        // All 64 bytes become the string, including any zero padding after the name.
        return new String(systemName.array());
    }

    public List<String> getIpAddresses()  {
        List<String> ipAddressList = new ArrayList<>();
        for(IPv6Information information : this.ipInformationList) {
            ipAddressList.add(information.getIpv6Address().getHostAddress());
        }
        return ipAddressList;
    }

    public static class IPv6Information {

        /**
         * Width of one entry: scope byte, prefix-length byte and a 16-byte address.
         */
        public static int DATA_LENGTH = 18;
        private static final String TAG = "IpV6Information";

        private byte scope;
        private byte prefixLength;
        private InetAddress ipv6Address;
        private byte[] rawData;

        public boolean parser (byte[] bytes) {
            // Only an exact 18-byte entry is accepted.
            if (DATA_LENGTH != bytes.length) {
                LogService.LogE(2, TAG, "Invalid response length : " + bytes.length);
                return false;
            }

            try {
                this.scope =  bytes[0];
                this.prefixLength = bytes[1];
                // Bytes 2 to 17 form the address. An IPv4-mapped value comes back as an
                // Inet4Address.
                this.ipv6Address = Inet6Address.getByAddress(Arrays.copyOfRange(bytes, 2, DATA_LENGTH));
            } catch (UnknownHostException e) {
                String ipv6AreaString = HexStringUtils.getHexString(Arrays.copyOfRange(bytes, 2, DATA_LENGTH), '.');
                LogService.LogE(2, TAG, "Invalid address : " + ipv6AreaString);
                scope = 0;
                prefixLength = 0;
                return false;
            }
            // Stored and returned as copies, so callers cannot change the kept bytes. Before a
            // successful parse rawData is null, and getRawData throws NullPointerException.
            this.rawData = bytes.clone();
            return true;
        }

        public byte getScope() {
            return scope;
        }

        public byte prefixLength() {
            return prefixLength;
        }

        public InetAddress getIpv6Address() {
            return ipv6Address;
        }

        public byte[] getRawData() {
            return rawData.clone();
        }

        public static List<IPv6Information> parseIpInformationList(byte[] bytes) {
            // A tail that is not a whole number of entries yields an empty list. For example, 36
            // bytes gives two chunks, 0 to 17 and 18 to 35.
            if (bytes.length % DATA_LENGTH != 0) {
                LogService.LogE(2, TAG, "Invalid data length : " + bytes.length);
                return new ArrayList<>();
            }
            List<IPv6Information> informationList = new ArrayList<>();
            int chunk = bytes.length / DATA_LENGTH;
            for (int i = 0; i < chunk; i++) {
                int startIndex = DATA_LENGTH * i;
                int excludeEndIndex = DATA_LENGTH * (i + 1);
                byte[] currentChunkData = Arrays.copyOfRange(bytes, startIndex, excludeEndIndex);
                IPv6Information ipInformation = new IPv6Information();
                if (ipInformation.parser(currentChunkData)) {
                    informationList.add(ipInformation);
                }
            }
            return informationList;
        }
    }
}
