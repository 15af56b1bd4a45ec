/*
 * Checks Vault on Robolectric with the in-memory key store. Text written by one Vault must be read
 * back by another over the same folder, an empty folder must read as empty, and a sealed file with
 * one flipped bit must fail to read.
 */
package cove.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class VaultTest {
  private File dir;

  @Before
  public void folder() throws Exception {
    Security.addProvider(new DeviceKeyStore());
    dir = Files.createTempDirectory("vault").toFile();
  }

  @Test
  public void writtenTextIsReadBackByANewVault() throws Exception {
    new Vault(dir).write("{\"say\":\"hi\"}");
    assertEquals("{\"say\":\"hi\"}", new Vault(dir).read());
  }

  @Test
  public void emptyFolderReadsEmptyAndAlteredFileThrows() throws Exception {
    Vault vault = new Vault(dir);
    assertEquals("", vault.read());
    vault.write("kept");
    byte[] sealed = Files.readAllBytes(new File(dir, "cove.bin").toPath());
    // One flipped bit in the stored bytes must make read throw rather than return altered text.
    sealed[12] ^= 1;
    Files.write(new File(dir, "cove.bin").toPath(), sealed);
    assertThrows(Exception.class, vault::read);
  }
}
