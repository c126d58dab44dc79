/*
 * Backs up the app's SQLite file Memo.db as one entity under the key myDb and, on restore, writes
 * that entity back over the file. The state exchanged with the backup framework is a single long,
 * the file's last-modified time. A backup sends nothing when that time equals the one in the old
 * state.
 */
package com.dranoro.alpha.memoing;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MemoBackupAgent extends BackupAgent {
    // データを使用するキーの指定
    static final String FILES_BACKUP_KEY = "myDb";

    // バックアップ処理
    @Override
    public void onBackup(ParcelFileDescriptor oldState,
                         BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {

        // SQLiteデータベースファイルを送る
        File dbFile = new File(getDatabasePath("Memo.db").getAbsolutePath());
        // The old state holds the time written by the previous onBackup or onRestore.
        FileInputStream stateFis     = new FileInputStream(oldState.getFileDescriptor());
        DataInputStream stateBackDis = new DataInputStream(stateFis);
        long stateLastModified = 0;
        try {
            stateLastModified = stateBackDis.readLong();
        } catch (IOException e) {
            // Treat new state as empty: the first backup has no state yet.
        }
        try {
            long lastModified = dbFile.lastModified();
            if(stateLastModified == lastModified){
                // Unchanged: nothing is sent, but the time is carried on to the new state so that
                // the next run can skip the file too.
                new DataOutputStream(new FileOutputStream(newState.getFileDescriptor()))
                        .writeLong(lastModified);
                return;
            }
            // The entity size is the file length; the whole file is read into memory and sent as
            // one block.
            byte[] buffer = new byte[(int)dbFile.length()];
            FileInputStream fis = new FileInputStream(dbFile);
            fis.read(buffer);
            fis.close();
            int len = buffer.length;
            data.writeEntityHeader(FILES_BACKUP_KEY, len);
            data.writeEntityData(buffer, len);
        } catch (IOException e) {
            // The state below is still written.
        }

        // The time is read again after sending and becomes the state that the next backup compares
        // against.
        FileOutputStream outstream  = new FileOutputStream(newState.getFileDescriptor() );
        DataOutputStream outWriter = new DataOutputStream(outstream);
        long lastModified = dbFile.lastModified();
        outWriter.writeLong(lastModified);
    }


    // リストア処理
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        // SQLiteデータベースファイル
        File dbFile = new File(getDatabasePath("Memo.db").getAbsolutePath());

        // 送られた順番に読み込みする。
        while (data.readNextHeader()) {
            String key = data.getKey();
            int dataSize = data.getDataSize();

            // キーに対応したデータを取り出す
            if (FILES_BACKUP_KEY.equals(key)) {
                // SQLiteデータベースファイル
                byte[] dbData = new byte[dataSize];
                data.readEntityData(dbData, 0, dataSize);

                // Creating the parent folders lets the file be written where the app has no
                // database folder yet.
                dbFile.getParentFile().mkdirs();
                dbFile.createNewFile();
                // 既に同名ファイルがある場合は、リストアしたデータで上書きする
                FileOutputStream fos = new FileOutputStream(dbFile);
                fos.write(dbData);
                fos.close();
            } else {
                // 未知のデータは読み飛ばす。
                data.skipEntityData();
            }
        }

        // Because the restored file's time is recorded here, a following backup with no changes
        // since the restore sends nothing.
        FileOutputStream outstream  = new FileOutputStream(newState.getFileDescriptor() );
        DataOutputStream outWriter = new DataOutputStream(outstream);
        long lastModified = dbFile.lastModified();
        outWriter.writeLong(lastModified);
    }
}
