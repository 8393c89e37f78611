/*
 * Exercises FtpUtil against an FTP server whose root is also reachable as a local path, so every
 * transfer is checked by reading the file on the other side directly. connect() logs in before
 * each test and close() disconnects after it. The first test covers resumed, repeated and nested
 * uploads plus one that must fail. The second covers a byte-exact download, listing a missing
 * folder, and a refused login.
 */
package com.privevia.selfclse.timing.business.utils;

import com.privevia.selfclse.timing.FtpTestServer;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.FtpStub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** FtpUtil against the FTP stand-in (user clse/clse), in the folder /util of its root. */
class FtpUtilTest {
    /**
     * Local working folder, deleted and recreated before each test.
     */
    private final Path local = Paths.get("/tmp/selfclse-test/ftputil");
    private Path remote;
    private FtpUtil ftp;

    @BeforeEach
    void connect() throws Exception {
        // remote is the emptied server-side folder behind /util. Its parent is the FTP root, which
        // the checks on utilone and on the failed upload read.
        remote = FtpTestServer.emptyFolder("util");
        FileUtil.deleteFile(local.toString());
        Files.createDirectories(local);
        ftp = new FtpUtil("127.0.0.1", "clse", "clse", FtpStub.PORT);
        // Every test needs a live login, so a failed login stops the test here rather than in a
        // later transfer.
        assertTrue(ftp.connectServer());
    }

    @AfterEach
    void close() {
        ftp.closeServer();
    }

    private void write(Path file, String content) throws IOException {
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void uploadsResumeReplaceAndCreateTheirFolders() throws Exception {
        // a partly sent file is completed, and the next transfer on the client starts at 0
        write(remote.resolve("part.txt"), "abc");
        // Remote abc is a prefix of local abcdef, so the upload must end with abcdef. The download
        // that follows shows that no leftover offset was applied to the next transfer.
        write(local.resolve("part.txt"), "abcdef");
        write(remote.resolve("next.txt"), "0123456789");
        // The FTPFile for next.txt is listed before the upload, and the download below reuses it.
        FTPFile next = ftp.getFileList("/util", "next[.]txt")[0];
        ftp.upLoadFile("part.txt", local.toString(), "/util");
        assertEquals("abcdef", read(remote.resolve("part.txt")));
        assertTrue(ftp.downLoadFile(next, local.toString(), "/util"));
        assertEquals("0123456789", read(local.resolve("next.txt")));

        // a non-ASCII name arrives as it is and is replaced, not appended to, when sent again
        write(local.resolve("黑名单.txt"), "abc");
        ftp.upLoadFile("黑名单.txt", local.toString(), "/util");
        // Sending the same 3-byte file twice must still leave 3 bytes; an append would leave
        // abcabc.
        ftp.upLoadFile("黑名单.txt", local.toString(), "/util");
        assertEquals("abc", read(remote.resolve("黑名单.txt")));

        // missing folders are made, one of a single level and the last one without a trailing "/"
        FileUtil.deleteFile(remote.resolveSibling("utilone").toString());
        ftp.upLoadFile("part.txt", local.toString(), "utilone");
        // Two nested levels, a and b, must be created within one upload.
        ftp.upLoadFile("part.txt", local.toString(), "/util/a/b");
        assertEquals("abcdef", read(remote.resolveSibling("utilone").resolve("part.txt")));
        assertEquals("abcdef", read(remote.resolve("a/b/part.txt")));

        // a folder that cannot be made fails the upload
        write(remote.resolve("taken"), "");
        assertThrows(IOException.class, () -> ftp.upLoadFile("part.txt", local.toString(), "/util/taken/"));
        assertFalse(Files.exists(remote.getParent().resolve("part.txt")));
    }

    @Test
    void downloadsKeepTheBytesListingsTheirFolderAndLoginsTheirAnswer() throws Exception {
        // An ASCII-mode transfer would be free to alter CRLF line endings, so equal byte arrays
        // show the file arrived unchanged.
        byte[] crlf = "line 1\r\nline 2\r\n".getBytes(StandardCharsets.UTF_8);
        Files.write(remote.resolve("win.txt"), crlf);
        assertTrue(ftp.downLoadFile("win.txt", local.toString(), "/util"));
        assertArrayEquals(crlf, Files.readAllBytes(local.resolve("win.txt")));

        // Listing a folder that does not exist must throw rather than return an empty array.
        assertThrows(IOException.class, () -> ftp.getFileList("/util/missing"));

        // A wrong password must make connectServer return false rather than throw. closeServer is
        // still called on the refused client.
        FtpUtil refused = new FtpUtil("127.0.0.1", "clse", "wrong", FtpStub.PORT);
        assertFalse(refused.connectServer());
        refused.closeServer();
    }
}
