/*
 * Holds one fixed-layout 620-byte Wi-Fi and network settings record as a separate ByteBuffer per
 * field. The constructor slices an input array into the fields in dataSequence order. The getters
 * decode fields into strings without NULs, dotted IPv4 text, big-endian shorts or enum values. The
 * setters write new values back into the same buffers, and toByteBuffer joins them again in that
 * order. Fields made with NOT_USED have no setter, so they carry the input bytes through
 * unchanged. Certificate files are kept apart in a map and in one whole-file array, and are not
 * part of the byte record.
 */
package com.bixolon.commonlib.setting.wlan;

import com.bixolon.commonlib.setting.wlan.enums.certificate.pemfiletype.PemFileType;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.authmode.AuthMode;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.cryptomode.CryptoMode;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.eapMode.EapMode;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.ipconfigmode.IpConfigMode;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.networkmode.NetworkMode;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.p2pmode.P2pConnectionMode;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.rfmode.RfNode;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.usesuppoorted.UseSupported;
import com.bixolon.commonlib.setting.wlan.utils.ByteBufferUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class WlanInfo {
    /**
     * Each buffer's capacity is that field's width in bytes within the record. The constructor and
     * toByteBuffer both step by capacity.
     */
    private final ByteBuffer systemName = ByteBuffer.allocate(64);
    /**
     * Reserved fields have no getter or setter. Only the constructor writes into them.
     */
    private final ByteBuffer region = NOT_USED(1);
    private final ByteBuffer networkMode = ByteBuffer.allocate(1);
    private final ByteBuffer ipConfigMode = ByteBuffer.allocate(1);
    private final ByteBuffer ipAddress = ByteBuffer.allocate(4);
    private final ByteBuffer subnetMask = ByteBuffer.allocate(4);
    private final ByteBuffer gateway = ByteBuffer.allocate(4);
    private final ByteBuffer ssid = ByteBuffer.allocate(32);
    private final ByteBuffer authMode = ByteBuffer.allocate(1);
    private final ByteBuffer cryptoMode = ByteBuffer.allocate(1);
    private final ByteBuffer wepKey0 = ByteBuffer.allocate(26);
    private final ByteBuffer wepKey1 = NOT_USED(26);
    private final ByteBuffer wepKey2 = NOT_USED(26);
    private final ByteBuffer wepKey3 = NOT_USED(26);
    private final ByteBuffer preSharedKey = ByteBuffer.allocate(64);
    private final ByteBuffer adHocChannel = ByteBuffer.allocate(1);
    private final ByteBuffer eapMode = ByteBuffer.allocate(1);
    private final ByteBuffer eapId = ByteBuffer.allocate(32);
    private final ByteBuffer eapPassword = ByteBuffer.allocate(32);
    private final ByteBuffer p2pConnectionMode = ByteBuffer.allocate(1);
    private final ByteBuffer p2pPinCode = ByteBuffer.allocate(9);
    private final ByteBuffer p2pChannel = ByteBuffer.allocate(3);
    private final ByteBuffer userName = ByteBuffer.allocate(32);
    private final ByteBuffer userPassword = ByteBuffer.allocate(32);
    private final ByteBuffer portNumber = ByteBuffer.allocate(2);
    private final ByteBuffer dummy = NOT_USED(1);
    private final ByteBuffer dummy2 = NOT_USED(1);
    private final ByteBuffer sysContact = NOT_USED(64);
    private final ByteBuffer sysLocation = NOT_USED(64);
    private final ByteBuffer ipDefaultTTL = NOT_USED(1);
    private final ByteBuffer isWebSSL = ByteBuffer.allocate(1);
    private final ByteBuffer isTelnet = ByteBuffer.allocate(1);
    private final ByteBuffer isFTP = ByteBuffer.allocate(1);
    private final ByteBuffer isSNMP = ByteBuffer.allocate(1);
    private final ByteBuffer isSNMPTrap = NOT_USED(1);
    private final ByteBuffer snmpSetCommunity = ByteBuffer.allocate(16);
    private final ByteBuffer snmpGetCommunity = ByteBuffer.allocate(16);
    private final ByteBuffer snmpTrapCommunity = ByteBuffer.allocate(16);
    private final ByteBuffer trapIP = ByteBuffer.allocate(4);
    private final ByteBuffer inactivityTime = ByteBuffer.allocate(2);
    private final ByteBuffer rfNode = ByteBuffer.allocate(1);
    private final ByteBuffer dummy3 = NOT_USED(1);

    /**
     * This array, not the field declaration order, defines the byte layout. dummy sits after
     * portNumber and dummy2 after ipDefaultTTL. Offsets start at 0: systemName covers 0–63, region
     * is 64, networkMode 65, ipConfigMode 66 and ipAddress 67–70. Reordering entries moves every
     * later offset.
     */
    private final ByteBuffer[] dataSequence = new ByteBuffer[]{
            systemName,
            region,
            networkMode,
            ipConfigMode,
            ipAddress,
            subnetMask,
            gateway,
            ssid,
            authMode,
            cryptoMode,
            wepKey0,
            wepKey1,
            wepKey2,
            wepKey3,
            preSharedKey,
            adHocChannel,
            eapMode,
            eapId,
            eapPassword,
            p2pConnectionMode,
            p2pPinCode,
            p2pChannel,
            userName,
            userPassword,
            portNumber,
            dummy,
            sysContact,
            sysLocation,
            ipDefaultTTL,
            dummy2,
            isWebSSL,
            isTelnet,
            isFTP,
            isSNMP,
            isSNMPTrap,
            snmpSetCommunity,
            snmpGetCommunity,
            snmpTrapCommunity,
            trapIP,
            inactivityTime,
            rfNode,
            dummy3
    };

    /**
     * Holds one array per PemFileType. Setting the same type again replaces the earlier array.
     */
    private final HashMap<PemFileType, byte[]> certificateFiles = new HashMap<>();
    private byte[] totalCertificateBinFile = null;


    // zero-filled buffer for reserved fields
    private static ByteBuffer NOT_USED(int length) {
        // The buffer wraps this array, so array() returns it and it stays writable, and the
        // constructor later overwrites it with input bytes.
        byte[] array = new byte[length];
        Arrays.fill(array, (byte) 0);
        return ByteBuffer.wrap(array);
    }


    /**
     * Any length other than 620 throws IllegalArgumentException before a field is touched. A null
     * array throws NullPointerException when its length is read.
     */
    public WlanInfo(byte[] byteArray) {
        // total length of the settings block
        final int requiredLength = 620;
        if (byteArray.length != requiredLength) {
            throw new IllegalArgumentException("byteArray length is not matched. input byteArray length is " + byteArray.length);
        }

        //데이터 채워넣기
        int currentPosition = 0;
        for (ByteBuffer data : dataSequence) {
            // Each call returns the offset where the next field starts, so the cursor moves by
            // that field's capacity.
            currentPosition = putByteThenGetNextPosition(data, currentPosition, byteArray);
        }
    }

    /**
     * Copies capacity bytes starting at currentPosition into data and returns the next offset. For
     * example, systemName at 0 returns 64, and region at 64 then returns 65.
     */
    private int putByteThenGetNextPosition(ByteBuffer data, int currentPosition, byte[] byteArray) {
        data.rewind();
        // A capacity-1 field takes the single-byte put. Both branches write exactly capacity
        // bytes.
        if (data.capacity() == 1) {
            data.put(byteArray[currentPosition]);
        }
        else {
            data.put(byteArray, currentPosition, data.capacity());
        }
        // Rewinding leaves the position at 0 so that getters using relative getShort read from the
        // field's start.
        data.rewind();
        return currentPosition + data.capacity();
    }

    public String getSystemName() {
        // Decodes with the platform default charset and removes every NUL character, not only
        // trailing ones. For example, bytes "AB" followed by 62 zero bytes become "AB".
        return new String(systemName.array()).replace("\0", "");
    }

    public NetworkMode getNetworkMode() {
        return NetworkMode.getFromByte(networkMode.get(0));
    }

    public IpConfigMode getIpConfigMode() {
        return IpConfigMode.getFromByte(ipConfigMode.get(0));
    }

    public String getIpAddress() {
        try {
            InetAddress inetAddress = Inet4Address.getByAddress(ipAddress.array());
            return inetAddress.getHostAddress();
        }
        catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    public String getSubnetMask() {
        try {
            InetAddress inetAddress = Inet4Address.getByAddress(subnetMask.array());
            return inetAddress.getHostAddress();
        }
        catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    public String getGateway() {
        try {
            InetAddress inetAddress = Inet4Address.getByAddress(gateway.array());
            return inetAddress.getHostAddress();
        }
        catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    public String getSSID() {
        return new String(ssid.array()).replace("\0", "");
    }

    public AuthMode getAuthMode() {
        return AuthMode.getFromByte(authMode.get(0));
    }

    public CryptoMode getCryptoMode() {
        return CryptoMode.getFromByte(cryptoMode.get(0));
    }

    /**
     * Reads only the first WEP key slot, which is 26 bytes. The other three slots are reserved.
     */
    public String getWepKey() {
        return new String(wepKey0.array()).replace("\0", "");
    }

    /**
     * For example, a stored byte of 0xFF comes back as 255, not -1.
     */
    public Short getAdhocChannel() {
        // the channel field is a single unsigned byte
        return (short) (adHocChannel.get(0) & 0xFF);
    }

    public EapMode getEapMode() {
        return EapMode.getFromByte(eapMode.get(0));
    }

    public String getEapId() {
        return new String(eapId.array()).replace("\0", "");
    }

    public String getEapPassword() {
        return new String(eapPassword.array()).replace("\0", "");
    }

    public P2pConnectionMode getP2pConnectionMode() {
        return P2pConnectionMode.getFromByte(p2pConnectionMode.get(0));
    }

    public String getP2pPinCode() {
        return new String(p2pPinCode.array()).replace("\0", "");
    }

    public String getP2pChannel() {
        return new String(p2pChannel.array()).replace("\0", "");
    }

    public String getUserName() {
        return new String(userName.array()).replace("\0", "");
    }

    public Short getPortNumber() {
        // The rewind is needed because getShort advances the position; a second call without it
        // would underflow. Bytes are read big-endian, so 0x1F 0x90 gives 8080. Ports above 32767
        // come back negative, for example 0xC3 0x50 gives -15536 rather than 50000.
        portNumber.rewind();
        return portNumber.getShort();
    }

    public UseSupported getIsWebSSL() {
        return UseSupported.getFromByte(isWebSSL.get(0));
    }

    public UseSupported getIsTelnet() {
        return UseSupported.getFromByte(isTelnet.get(0));
    }

    public UseSupported getIsFTP() {
        return UseSupported.getFromByte(isFTP.get(0));
    }

    public UseSupported getIsSNMP() {
        return UseSupported.getFromByte(isSNMP.get(0));
    }

    public String getTrapIp() {
        try {
            InetAddress inetAddress = Inet4Address.getByAddress(trapIP.array());
            return inetAddress.getHostAddress();
        }
        catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decoded like getPortNumber: rewound, big-endian and signed.
     */
    public short getInactivityTime() {
        inactivityTime.rewind();
        return inactivityTime.getShort();
    }

    public RfNode getRfNode() {
        return RfNode.getFromByte(rfNode.get(0));
    }

    /**
     * Returns null when no file was set for the type. Otherwise it returns a copy, so the caller
     * cannot change the stored bytes.
     */
    public byte[] getCertificateFile(PemFileType pemFileType) {
        byte[] original = certificateFiles.get(pemFileType);
        if (original == null) {
            return null;
        }
        else {
            return original.clone();
        }
    }

    /**
     * Like getCertificateFile, it returns null when unset or a copy otherwise.
     */
    public byte[] getTotalCertificateBinFile() {
        if (totalCertificateBinFile == null) {
            return null;
        }
        else {
            return totalCertificateBinFile.clone();
        }
    }

    public void setSystemName(String systemName) {
        ByteBufferUtils.clearThenSetStringToByteBuffer(this.systemName, systemName);
    }

    public void setNetworkMode(NetworkMode networkMode) {
        // The rewind makes the relative put write index 0 and leaves the position at 1. Getters
        // read with get(0), and toByteBuffer rewinds first, so neither depends on the position.
        this.networkMode.rewind();
        this.networkMode.put(networkMode.getByteValue());
    }

    public void setIpConfigMode(IpConfigMode ipConfigMode) {
        this.ipConfigMode.rewind();
        this.ipConfigMode.put(ipConfigMode.getByteValue());
    }

    public void setIpAddress(String ipAddress) throws UnknownHostException  {
        // getByName accepts an address literal or a host name. A host name starts a name lookup,
        // and a name that cannot be resolved throws UnknownHostException.
        InetAddress inetAddress = InetAddress.getByName(ipAddress);
        ByteBufferUtils.clearThenSetIpAddressToByteBuffer(this.ipAddress, inetAddress);
    }

    public void setSubnetMask(String subnetMask) throws UnknownHostException {
        InetAddress inetAddress = InetAddress.getByName(subnetMask);
        ByteBufferUtils.clearThenSetIpAddressToByteBuffer(this.subnetMask, inetAddress);
    }

    public void setGateway(String gateway) throws UnknownHostException {
        InetAddress inetAddress = InetAddress.getByName(gateway);
        ByteBufferUtils.clearThenSetIpAddressToByteBuffer(this.gateway, inetAddress);
    }

    public void setSSID(String ssid) {
        ByteBufferUtils.clearThenSetStringToByteBuffer(this.ssid, ssid);
    }

    public void setAuthMode(AuthMode authMode) {
        this.authMode.rewind();
        this.authMode.put(authMode.getByteValue());
    }

    public void setCryptoMode(CryptoMode cryptoMode) {
        this.cryptoMode.rewind();
        this.cryptoMode.put(cryptoMode.getByteValue());
    }

    public void setWepKey(String wepKey) {
        ByteBufferUtils.clearThenSetStringToByteBuffer(wepKey0, wepKey);
    }

    public void setPreSharedKey(String preSharedKey) {
        ByteBufferUtils.clearThenSetStringToByteBuffer(this.preSharedKey, preSharedKey);
    }

    public void setAdhocChannel(short adhocChannel) {
        ByteBufferUtils.clearThenSetShortToByteBuffer(this.adHocChannel, adhocChannel);
    }

    public void setEapMode(EapMode eapMode) {
        this.eapMode.rewind();
        this.eapMode.put(eapMode.getByteValue());
    }

    public void setEapId(String eapId) {
        ByteBufferUtils.clearThenSetStringToByteBuffer(this.eapId, eapId);
    }

    public void setEapPassword(String eapPassword) {
        ByteBufferUtils.clearThenSetStringToByteBuffer(this.eapPassword, eapPassword);
    }

    public void setP2pConnectionMode(P2pConnectionMode p2pConnectionMode) {
        this.p2pConnectionMode.rewind();
        this.p2pConnectionMode.put(p2pConnectionMode.getByteValue());
    }

    public void setP2pPinCode(String p2pPinCode) {
        ByteBufferUtils.clearThenSetStringToByteBuffer(this.p2pPinCode, p2pPinCode);
    }

    public void setP2pChannel(String p2pChannel) {
        ByteBufferUtils.clearThenSetStringToByteBuffer(this.p2pChannel, p2pChannel);
    }

    public void setUserName(String userName) {
        ByteBufferUtils.clearThenSetStringToByteBuffer(this.userName, userName);
    }

    public void setUserPassword(String userPassword) {
        ByteBufferUtils.clearThenSetStringToByteBuffer(this.userPassword, userPassword);
    }

    public void setPortNumber(short portNumber) {
        ByteBufferUtils.clearThenSetShortToByteBuffer(this.portNumber, portNumber);
    }

    public void setIsWebSSL(UseSupported isWebSSL) {
        this.isWebSSL.rewind();
        this.isWebSSL.put(isWebSSL.getByteValue());
    }

    public void setIsTelnet(UseSupported isTelnet) {
        this.isTelnet.rewind();
        this.isTelnet.put(isTelnet.getByteValue());
    }

    public void setIsFTP(UseSupported isFTP) {
        this.isFTP.rewind();
        this.isFTP.put(isFTP.getByteValue());
    }

    public void setIsSNMP(UseSupported isSNMP) {
        this.isSNMP.rewind();
        this.isSNMP.put(isSNMP.getByteValue());
    }

    public void setTrapIp(String trapIp) throws UnknownHostException {
        InetAddress inetAddress = InetAddress.getByName(trapIp);
        ByteBufferUtils.clearThenSetIpAddressToByteBuffer(trapIP, inetAddress);
    }

    public void setInactivityTime(short inactivityTime) {
        ByteBufferUtils.clearThenSetShortToByteBuffer(this.inactivityTime, inactivityTime);
    }

    public void setRfNode(RfNode rfNode) {
        this.rfNode.rewind();
        this.rfNode.put(rfNode.getByteValue());
    }

    public void setCertificateFile(byte[] certificateFile, PemFileType pemFileType) {
        // The caller's array is stored as given. Later changes to it show up here, although
        // getCertificateFile hands back copies.
        certificateFiles.put(pemFileType, certificateFile);
    }

    public void setCertificateBinFile(byte[] totalCertificateZipBinFile) {
        // The array is stored without copying, the same way certificate files are.
        this.totalCertificateBinFile = totalCertificateZipBinFile;
    }


    /**
     * Each field is rewound first so its whole content is copied. The result is returned without
     * flip, so its position sits after the last field written; read it through array() or flip it
     * first.
     */
    public ByteBuffer toByteBuffer() {
        ByteBuffer result = ByteBuffer.allocate(620);
        for (ByteBuffer it: dataSequence) {
            it.rewind();
            result.put(it);
        }
        return result;
    }

}
