/*
 * Checks the texture cache against three fixture textures: a DXT1 file, a DXT4 file with an
 * upper-case .DDS name, and an ATI2 file. The tests cover what a scan counts, which conversions
 * are refused, which textures a format list selects, and the failure message, conversion and undo.
 */
package org.brinovik.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.brinovik.port.launcher.TextureBackend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureCacheTest {
    private File game;
    private final TextureCache cache = new TextureCache();

    @Before
    public void setUp() throws Exception {
        Host.device();
        game = Host.game("game", true, true);
        // Scan byte totals below equal 128 per counted texture plus these sizes, so the two DXT
        // files give 128 * 2 + 1000 + 2000 = 3256.
        Host.texture(new File(game, "Data/Textures/a.dds"), "DXT1", 1000);
        Host.texture(new File(game, "Data/Textures/b.DDS"), "DXT4", 2000);
        Host.texture(new File(game, "Data/Textures/c.dds"), "ATI2", 500);
    }

    @Test
    public void aScanCountsTheDxtTexturesAndFoldsDxt2AndDxt4() {
        TextureBackend.Scan scan = cache.scan(game);
        assertNull(scan.failure);
        // The ATI2 file is not counted, the upper-case .DDS file is, and DXT4 is reported as DXT5.
        assertEquals(2, scan.textures);
        assertEquals(128 * 2 + 3000, scan.bytes);
        assertEquals(List.of("DXT1", "DXT5"), scan.formats);
        assertEquals(0, scan.converted);
        assertFalse(scan.unreadableArchive);

        TextureBackend.Scan missing = cache.scan(new File(game, "gone"));
        assertTrue(missing.failure, missing.failure.endsWith("gone: Not a directory"));
    }

    @Test
    public void onlyKnownModesAndDxtFormatsConvertAndOnlyTheChosenFormatsAreTaken() {
        // A value of 3 in the third argument is refused, as is a format list with no DXT entry.
        assertEquals(1, cache.convert(game, game, 3, 1, null, -1));
        assertEquals("Unknown texture format", cache.message());
        assertEquals(1, cache.convert(game, game, 1, 1, null, -1, List.of("BC7")));
        assertEquals("No DXT format among [BC7]", cache.message());

        // Only b.DDS matches the list, so one texture of 128 + 2000 bytes is converted and
        // reported as DXT5.
        assertEquals(0, cache.convert(game, game, 2, 2, null, -1, List.of("DXT4", "BC7")));
        TextureBackend.Scan scan = cache.scan(game);
        assertEquals(2, scan.converted);
        assertEquals(1, scan.convertedTextures);
        assertEquals(128 + 2000, scan.convertedBytes);
        assertEquals(List.of("DXT5"), scan.convertedFormats);
    }

    @Test
    public void aFailedConversionCarriesTheConvertersMessageAndUndoRemovesTheState() {
        File empty = new File(game, "Bin");
        // Bin holds no textures, so conversion fails with a message naming the folder and sets no
        // progress.
        assertEquals(1, cache.convert(empty, 1, 1));
        assertEquals("no textures to convert in " + empty, cache.message());
        assertNull(cache.progress());

        assertEquals(0, cache.convert(game, 1, 1));
        // Without a format list, conversion takes both DXT formats. Undo then clears the converted
        // count.
        assertEquals(List.of("DXT1", "DXT5"), cache.scan(game).convertedFormats);
        assertEquals(0, cache.undo(game));
        assertEquals(0, cache.scan(game).converted);
    }
}
