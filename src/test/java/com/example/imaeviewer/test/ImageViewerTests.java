/*
 * These tests open the viewer window on a Display that records its resources, then find the
 * window's canvas and its button panel. They load images by calling the window's private
 * file-reading method by reflection, using JPEG files they generate. Painting is checked by
 * sending a Paint event whose GC draws into an offscreen image the size of the canvas, then
 * sampling single pixels. The tracking Display is created once, before any window; each test gets
 * a fresh window that is disposed after it.
 */
package com.example.imaeviewer.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * main と同じようにウィンドウを作り、その動作を確かめる。
 */
public class ImageViewerTests {

	private ImageViewerTest shell;
	private Canvas canvas;
	private Composite buttons;

	/** 作られた画像が破棄されたかを見られるよう、資源を記録する Display を使う。 */
	@BeforeClass
	public static void trackResources() {
		final DeviceData data = new DeviceData();
		// Tracking must be on before the Display is created, so that the resources it makes are
		// listed in getDeviceData().objects.
		data.tracking = true;
		// The first Display created becomes the default that Display.getDefault() returns in
		// openWindow.
		new Display(data);
	}

	@Before
	public void openWindow() {
		shell = new ImageViewerTest(Display.getDefault(), SWT.SHELL_TRIM);
		shell.open();
		for (final Control child : shell.getChildren()) {
			// Canvas extends Composite, so it must be tested first or the canvas would be taken as
			// the button panel.
			if (child instanceof Canvas) {
				canvas = (Canvas) child;
			} else if (child instanceof Composite) {
				buttons = (Composite) child;
			}
		}
	}

	@After
	public void closeWindow() {
		shell.dispose();
	}

	@Test
	public void closeButtonDisposesTheWindowAndItsImage() throws Exception {
		final Display display = shell.getDisplay();
		// Snapshot of the tracked objects; any Image that exists after closing and is not in this
		// list was left undisposed.
		final List<Object> before = Arrays.asList(display.getDeviceData().objects);
		readFromImageFile(redJpeg(300, 150));
		final Button close = (Button) buttons.getChildren()[1];
		assertEquals("閉じる", close.getText());
		// Fires the button's Selection listeners directly, with no real click.
		close.notifyListeners(SWT.Selection, new Event());
		assertTrue(shell.isDisposed());
		for (final Object image : display.getDeviceData().objects) {
			assertTrue(before.contains(image) || !(image instanceof Image));
		}
	}

	@Test
	public void wideImageFillsTheCanvasWidth() throws Exception {
		readFromImageFile(redJpeg(300, 150));
		final Point size = canvas.getSize();
		final ImageData painted = paint();
		// For a 2:1 image scaled to the canvas width and drawn from the top, red ends at size.x /
		// 2; with a width of 400, y = 197 is red and y = 203 is not.
		assertTrue(isRed(painted, size.x - 3, size.x / 2 - 3));
		assertFalse(isRed(painted, size.x - 3, size.x / 2 + 3));
	}

	@Test
	public void tallImageFillsTheCanvasHeight() throws Exception {
		readFromImageFile(redJpeg(100, 200));
		final Point size = canvas.getSize();
		final ImageData painted = paint();
		// For a 1:2 image scaled to the canvas height, red ends at x = size.y / 2.
		assertTrue(isRed(painted, size.y / 2 - 3, size.y - 3));
		assertFalse(isRed(painted, size.y / 2 + 3, size.y - 3));
	}

	@Test
	public void fileThatIsNotAnImageAddsNoPaintListener() throws Exception {
		final File text = File.createTempFile("viewer", ".jpg");
		text.deleteOnExit();
		// The file keeps the .jpg suffix, so only its contents are not an image.
		Files.writeString(text.toPath(), "not an image");
		readFromImageFile(text);
		assertFalse(canvas.isListening(SWT.Paint));
	}

	/** 「ファイルを開く」がダイアログで選ばれたファイルを渡す先を呼ぶ。 */
	private void readFromImageFile(final File file) throws Exception {
		// The name and parameter types must match the declared method exactly.
		final Method method = ImageViewerTest.class.getDeclaredMethod("ReadFromImageFile_Canvas", Canvas.class, String.class);
		method.setAccessible(true);
		method.invoke(shell, canvas, file.getPath());
	}

	/** キャンバスと同じ大きさの画像に、キャンバスの PaintListener で描かせる。 */
	private ImageData paint() {
		final Point size = canvas.getSize();
		final Image target = new Image(shell.getDisplay(), size.x, size.y);
		final GC gc = new GC(target);
		// Fills with the GC's background colour, so pixels the listener leaves untouched do not
		// read as red.
		gc.fillRectangle(0, 0, size.x, size.y);
		final Event event = new Event();
		event.gc = gc;
		canvas.notifyListeners(SWT.Paint, event);
		gc.dispose();
		final ImageData data = target.getImageData();
		target.dispose();
		return data;
	}

	private static File redJpeg(final int width, final int height) throws Exception {
		final ImageLoader loader = new ImageLoader();
		// An 8-bit image whose palette holds only red; every pixel is index 0, so the whole image
		// is red.
		loader.data = new ImageData[] { new ImageData(width, height, 8, new PaletteData(new RGB(255, 0, 0))) };
		final File file = File.createTempFile("viewer", ".jpg");
		file.deleteOnExit();
		loader.save(file.getPath(), SWT.IMAGE_JPEG);
		return file;
	}

	/** JPEG は色が少しずれるので、許容差つきで比べる。 */
	private static boolean isRed(final ImageData data, final int x, final int y) {
		final RGB rgb = data.palette.getRGB(data.getPixel(x, y));
		return rgb.red > 224 && rgb.green < 32 && rgb.blue < 32;
	}
}
