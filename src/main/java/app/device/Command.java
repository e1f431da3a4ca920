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

    /**
     * GetVersion and CheckPasswordProtection build a new list on each call; the read commands take
     * their bytes from a MifareUtils page instead.
     */
    public final List<Byte> toPayload() {
        List<Byte> arrayList = new ArrayList<>();
        switch (this) {
            case GetVersion:
                arrayList.add(Byte.valueOf((byte) 96));
                return arrayList;
            case CheckPasswordProtection:
                arrayList.add(Byte.valueOf((byte) 48));
                arrayList.add(Byte.valueOf((byte) -29));
                return arrayList;
            case ReadVersion:
                // Read commands carry no bytes of their own, so adding one means adding its page
                // here. Case order need not match constant order.
                return MifareUtils.versionPage().toBytes();
            case ReadMasterId:
                return MifareUtils.masterIdPage().toBytes();
            case ReadFuseConfig:
                return MifareUtils.fuseConfigPage().toBytes();
            case ReadInstallerPhone:
                return MifareUtils.installerPhonePage().toBytes();
            case ReadInstallerName:
                return MifareUtils.installerNamePage().toBytes();
            case ReadOwnerPhone:
                return MifareUtils.ownerPhonePage().toBytes();
            case ReadOwnerName:
                return MifareUtils.ownerNamePage().toBytes();
            case ReadStreetName:
                return MifareUtils.streetNamePage().toBytes();
            case ReadStreetNumber:
                return MifareUtils.streetNumberPage().toBytes();
            case ReadPostCode:
                return MifareUtils.postCodePage().toBytes();
            case ReadArea:
                return MifareUtils.areaPage().toBytes();
            case ReadCountry:
                return MifareUtils.countryPage().toBytes();
            case ReadOverflowBackup:
                return MifareUtils.overflowBackupPage().toBytes();
            case ReadWifiSSID:
                return MifareUtils.wifiSsidPage().toBytes();
            case ReadWifiPassword:
                return MifareUtils.wifiPasswordPage().toBytes();
            case ReadSiteId:
                return MifareUtils.siteIdPage().toBytes();
            case ReadFuseConfigNew:
                return MifareUtils.fuseConfigNewPage().toBytes();
            default:
                // Unreachable while every constant has a case; a new constant without one throws
                // here.
                throw new NoWhenBranchMatchedException();
        }
    }

    public final ByteBlock toResult() {
        return new ByteBlock(toPayload());
    }
}
