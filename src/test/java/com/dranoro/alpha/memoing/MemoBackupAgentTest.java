/*
 * Check MemoBackupAgent against its database file Memo.db: onBackup sends the file under
 * FILES_BACKUP_KEY, and onRestore writes the entity's bytes back to that path. Both write a state
 * file whose first long is the file's last-modified time. A backup whose old state holds the
 * file's current time sends nothing and writes that time into the new state again. Each test
 * builds its state files in a TemporaryFolder.
 */
package com.dranoro.alpha.memoing;

import static com.dranoro.alpha.memoing.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemoBackupAgentTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private MemoBackupAgent mAgent;
    private File mDbFile;

    @Before
    public void setUp() throws Exception {
        // A fresh database with one memo in it gives the agent a file with content to back up.
        resetDatabase();
        insertMemo(0, "kept", 0, false);
        mAgent = Robolectric.setupBackupAgent(MemoBackupAgent.class);
        mDbFile = mAgent.getDatabasePath("Memo.db");
    }

    private static ParcelFileDescriptor open(File file, int mode) throws IOException {
        return ParcelFileDescriptor.open(file, mode);
    }

    /**
     * The old state is opened read-only and the new state is truncated for writing, as the backup
     * framework passes them. The entities written are read back through the shadow.
     */
    private List<BackupDataEntity> backUp(File oldState, File newState) throws IOException {
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        mAgent.onBackup(open(oldState, ParcelFileDescriptor.MODE_READ_ONLY), data,
                open(newState, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE));
        return shadowOf(data).getEntities();
    }

    /**
     * DataInputStream reads the first 8 bytes as a big-endian long.
     */
    private static long stateTime(File state) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(state))) {
            return in.readLong();
        }
    }

    @Test
    public void backupSendsMemoDbOnceUntilItChanges() throws Exception {
        File empty = mFolder.newFile();
        File state = mFolder.newFile();

        // An empty old state has no time to compare, so the whole file is sent.
        List<BackupDataEntity> first = backUp(empty, state);
        assertEquals(1, first.size());
        assertEquals(MemoBackupAgent.FILES_BACKUP_KEY, first.get(0).key());
        assertArrayEquals(Files.readAllBytes(mDbFile.toPath()), first.get(0).data());
        assertEquals(mDbFile.lastModified(), stateTime(state));

        // An unchanged file is not sent, and its time is carried on to the next state.
        File next = mFolder.newFile();
        // The written state's time matches the unchanged file, so nothing is sent. The second call
        // proves the time was carried into next.
        assertTrue(backUp(state, next).isEmpty());
        assertTrue(backUp(next, mFolder.newFile()).isEmpty());
    }

    @Test
    public void restoreWritesMemoDbBackAndSkipsUnknownEntities() throws Exception {
        // These bytes need not form a database, because the test only compares the file byte for
        // byte.
        byte[] restored = {1, 2, 3, 4};
        File state = mFolder.newFile();
        // The "other" entity comes first and is skipped, and only the FILES_BACKUP_KEY entity is
        // written to the database path.
        mAgent.onRestore(BackupDataInputBuilder.newBuilder()
                        .addEntity(BackupDataEntity.create("other", new byte[] {9}))
                        .addEntity(BackupDataEntity.create(MemoBackupAgent.FILES_BACKUP_KEY, restored))
                        .build(),
                1, open(state, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE));

        assertArrayEquals(restored, Files.readAllBytes(mDbFile.toPath()));
        // After a restore, the state holds the restored file's time, so the next backup sends
        // nothing until the file changes.
        assertEquals(mDbFile.lastModified(), stateTime(state));
    }
}
