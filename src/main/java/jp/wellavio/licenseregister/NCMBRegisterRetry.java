/*
 * Keeps the MAC addresses whose backend save failed in the local "NAS" file and rebuilds NAS
 * records from them for another attempt. saveLocal appends an address through NCMBLocalFile.
 * readLocalObjects returns null when the file is absent. Otherwise it makes one record per stored
 * address with the current install UUID and deletes the file, so each entry is used once per read.
 */
package jp.wellavio.licenseregister;

import android.content.Context;

import com.nifcloud.mbaas.core.NCMBException;
import com.nifcloud.mbaas.core.NCMBObject;

import java.io.File;


public class NCMBRegisterRetry {

    private static final String FILE_NAME = "NAS";

    public static void saveLocal(Context context, String macID) {
        File file = NCMBLocalFile.create(context, FILE_NAME);
        NCMBLocalFile.writeFile(file, macID);
    }

    public static NCMBObject[] readLocalObjects(Context context) {
        File file = NCMBLocalFile.create(context, FILE_NAME);
        if (!file.exists()) return null;

        String[] macIDs = NCMBLocalFile.readFile(file);
        if (macIDs == null) return null;

        NCMBObject[] objects = new NCMBObject[macIDs.length];

        int count = 0;
        for (String macID : macIDs) {
            NCMBObject data = new NCMBObject(Constsdef.CLASS_NAS);
            try {
                // The device ID is not stored in the file, so every replayed record gets this
                // install's current UUID.
                data.put(Constsdef.FIELD_DEVICE_ID, LicenseRegister.getUUID(context));
                data.put(Constsdef.FIELD_MAC_ADDRESS, macID);
                objects[count++] = data;
            } catch (NCMBException e) {
                e.printStackTrace();
            }
        }

        // Deleted before the records are retried. An address returns to the file only if its next
        // save fails and saveLocal writes it again.
        NCMBLocalFile.deleteFile(file);

        return objects;
    }

}
