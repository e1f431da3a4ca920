/*
 * Device commands, each turned into a list of payload bytes. Two commands use fixed bytes written
 * inline; the rest take a range from a MifareUtils getter and convert it with its toBytes.
 * toResult wraps that same payload in a ByteBlock.
 */
package app.device;

import kotlin.NoWhenBranchMatchedException;

import java.util.ArrayList;
import java.util.List;

public enum Command {
    GetVersion,
    CheckPasswordProtection,
    ReadVersion,
    ReadMasterId,
    ReadFuseConfig,
    ReadInstallerPhone,
    ReadOwnerPhone,
    ReadStreetName,
    ReadStreetNumber,
    ReadPostCode,
    ReadArea,
    ReadCountry,
    ReadOwnerName,
    ReadInstallerName,
    ReadOverflowBackup,
    ReadWifiSSID,
    ReadWifiPassword,
    ReadSiteId,
    ReadFuseConfigNew;

    public final List<Byte> toPayload() {
        List<Byte> arrayList = new ArrayList<>();
        // GetVersion gives a one-byte list and CheckPasswordProtection a two-byte list, each built
        // fresh here; every other case returns whatever list the range's toBytes yields.
        switch (this) {
            case GetVersion:
                arrayList.add((byte) 96);
                return arrayList;
            case CheckPasswordProtection:
                arrayList.add((byte) 48);
                arrayList.add((byte) -29);
                return arrayList;
            case ReadVersion:
                return MifareUtils.getVersionRange().toBytes();
            case ReadMasterId:
                return MifareUtils.getMasterIdRange().toBytes();
            case ReadFuseConfig:
                return MifareUtils.getFuseConfigRange().toBytes();
            case ReadInstallerPhone:
                return MifareUtils.getInstallerPhoneRange().toBytes();
            // The case order here differs from the declaration order, but each constant still maps
            // to its own range getter.
            case ReadInstallerName:
                return MifareUtils.getInstallerNameRange().toBytes();
            case ReadOwnerPhone:
                return MifareUtils.getOwnerPhoneRange().toBytes();
            case ReadOwnerName:
                return MifareUtils.getOwnerNameRange().toBytes();
            case ReadStreetName:
                return MifareUtils.getStreetNameRange().toBytes();
            case ReadStreetNumber:
                return MifareUtils.getStreetNumberRange().toBytes();
            case ReadPostCode:
                return MifareUtils.getPostCodeRange().toBytes();
            case ReadArea:
                return MifareUtils.getAreaRange().toBytes();
            case ReadCountry:
                return MifareUtils.getCountryRange().toBytes();
            case ReadOverflowBackup:
                return MifareUtils.getOverflowBackupRange().toBytes();
            case ReadWifiSSID:
                return MifareUtils.getWifiSsidRange().toBytes();
            case ReadWifiPassword:
                return MifareUtils.getWifiPasswordRange().toBytes();
            case ReadSiteId:
                return MifareUtils.getSiteIdRange().toBytes();
            case ReadFuseConfigNew:
                return MifareUtils.getFuseConfigNewRange().toBytes();
            // Every constant has a case, so this branch only fires if a constant is added to the
            // enum without one here.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Builds the payload anew on each call.
     */
    public final ByteBlock toResult() {
        return new ByteBlock(toPayload());
    }
}
