/*
 * Tests the profile bundle path inside one test world. ServerProfileBundleService packs a profile
 * into a ProfileBundlePayload, and ClientProfileInstaller verifies it, unpacks it and makes it the
 * active profile. Other tests check the refusal message each side returns for bad input. zipOf
 * builds bundles by hand so that bad entries, names and hashes can be sent to the installer.
 */
package com.galvoto.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvoto.core.TestGame;
import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.config.profile.ProfileService;
import com.galvoto.core.network.payload.ProfileBundlePayload;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileBundleTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void startWorld() throws Exception {
        TestGame.world(gameDir);
    }

    /**
     * Builds a one-entry zip; its SHA-256 covers the whole zip bytes and is written as lowercase
     * hex, and the file count is 1.
     */
    private static ProfileBundlePayload zipOf(String profile, String entryName, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(content);
            zip.closeEntry();
        }
        byte[] data = bytes.toByteArray();
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        return new ProfileBundlePayload(profile, true, "", data, hash, 1);
    }

    @Test
    void aServerBundleIsInstalledAndActivated() throws Exception {
        ProfileService.createProfile("paquete");
        Path source = ProfileManager.getProfileDirectory("paquete");
        Files.createDirectories(source.resolve("mods/sub"));
        Files.writeString(source.resolve("mods/opciones.toml"), "nivel = 3\n");
        Files.writeString(source.resolve("mods/sub/datos.json"), "{\"a\": 1}");

        ProfileBundlePayload bundle = ServerProfileBundleService.createBundle("paquete");
        assertTrue(bundle.successful());
        assertEquals(3, bundle.fileCount());
        // Deleting the source profile first shows the install rebuilds it from the bundle alone.
        ProfileService.deleteProfile("paquete");

        ClientProfileInstaller.InstallResult result = ClientProfileInstaller.install(bundle);

        assertTrue(result.successful(), result.message());
        assertEquals(3, result.fileCount());
        assertEquals("paquete", ProfileManager.getActiveProfileName());
        // The profile comes back at the same path it was packed from.
        assertEquals("nivel = 3\n", Files.readString(source.resolve("mods/opciones.toml")));
        // A file under the profile's mods folder is also written into config.
        assertEquals("nivel = 3\n", Files.readString(gameDir.resolve("config/opciones.toml")));

        // Installing over an existing profile still succeeds and keeps the old folder under a name
        // starting with paquete.backup-.
        assertTrue(ClientProfileInstaller.install(bundle).successful());
        try (var listing = Files.list(ProfileManager.getProfilesDirectory())) {
            assertTrue(listing.anyMatch(path -> path.getFileName().toString().startsWith("paquete.backup-")));
        }
    }

    @Test
    void theInstallerRefusesBadBundles() throws Exception {
        ProfileBundlePayload good = zipOf("malo", "a.txt", new byte[] {1});
        // Same zip bytes and only the hash changed, so the SHA-256 check alone refuses it.
        ProfileBundlePayload wrongHash = new ProfileBundlePayload("malo", true, "", good.compressedData(), "0".repeat(64), 1);
        assertEquals("El perfil recibido no supera la verificación SHA-256.", ClientProfileInstaller.install(wrongHash).message());

        // An entry climbing out with .. is refused and nothing is written outside the profiles
        // folder.
        assertEquals("El perfil contiene una ruta insegura.",
                ClientProfileInstaller.install(zipOf("malo", "../fuera.txt", new byte[] {1})).message());
        assertFalse(Files.exists(ProfileManager.getProfilesDirectory().resolve("fuera.txt")));
        // 3 MiB of zeros makes a tiny zip, so this refusal comes from the entry's unpacked size.
        assertEquals("Un archivo del perfil supera 2 MiB.",
                ClientProfileInstaller.install(zipOf("malo", "grande.bin", new byte[3 * 1024 * 1024])).message());
        assertEquals("Nombre de perfil recibido no válido.",
                ClientProfileInstaller.install(zipOf("../malo", "a.txt", new byte[] {1})).message());
        // None of the failed installs leaves a malo profile or a leftover .download- folder.
        assertFalse(ProfileManager.profileExists("malo"));
        try (var listing = Files.list(ProfileManager.getProfilesDirectory())) {
            assertTrue(listing.noneMatch(path -> path.getFileName().toString().startsWith(".download-")));
        }
    }

    @Test
    void theServerRefusesProfilesItCannotSend() throws Exception {
        // A name with .., a missing profile, and a folder made by hand with no files each get
        // their own message.
        assertEquals("Nombre de perfil no válido.", ServerProfileBundleService.createBundle("../x").message());
        assertEquals("El perfil solicitado no existe en el servidor.", ServerProfileBundleService.createBundle("nada").message());
        Files.createDirectories(ProfileManager.getProfileDirectory("vacio"));
        assertEquals("El perfil del servidor está vacío.", ServerProfileBundleService.createBundle("vacio").message());

        ProfileService.createProfile("lleno");
        // 512 files on top of whatever createProfile wrote is over the server's file limit.
        for (int index = 0; index < 512; index++) {
            Files.writeString(ProfileManager.getProfileDirectory("lleno").resolve("f" + index + ".txt"), "x");
        }
        assertEquals("El perfil contiene demasiados archivos.", ServerProfileBundleService.createBundle("lleno").message());
    }
}
