/*
 * Shows a window where the user picks a file, loads it as an SWT Image, and paints it onto a
 * bordered canvas scaled to fit while keeping its aspect ratio. The constructor builds a
 * two-column grid holding a label, the canvas and a right-aligned row of buttons. The open button
 * removes any earlier paint listener and image, then calls ReadFromImageFile_Canvas, which stores
 * the new image in the canvas's data slot and adds a paint listener that draws it. That data slot
 * is shared state: the open handler and the canvas's dispose listener both dispose the image it
 * holds. main runs the event loop until the window is disposed.
 */
package com.example.imaeviewer.test;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Displays only image files.
 */
public class ImageViewerTest extends Shell {

	public static void main(String[] args) {
		try {
			Display display = new Display();
			Shell shell = new ImageViewerTest(display, SWT.SHELL_TRIM);
			shell.open();
			// The loop ends once the shell is disposed, either by the close button or by the
			// window's own trim. readAndDispatch returns false when no event is queued, so sleep
			// waits for the next event instead of spinning.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			display.dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ImageViewerTest(Display display, int style) {
		super(display, style);

		final Shell shell = getShell();
		shell.setSize(450, 350);
		this.setText("イメージ ビューワ");
		// With two columns, the label takes the first cell and the canvas the second, where it
		// grabs the spare space. The button composite spans both columns on the next row.
		shell.setLayout(new GridLayout(2, false));

		Label label = new Label(shell, SWT.NONE);
		label.setText("Image");

		// 画像描画用のキャンバスを作成する
		final Canvas canvas = new Canvas(shell, SWT.BORDER);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		canvas.setLayoutData(gridData);
		// 閉じるときに表示中の画像を破棄する
		canvas.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent e) {
				// The data slot only holds an image after a successful load, so null means no
				// image was ever shown.
				if (canvas.getData() != null) {
					((Image) canvas.getData()).dispose();
				}
			}
		});

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));

		//ファイルを開くボタンの追加
		Button btnFileOpen = new Button(composite, SWT.NONE);
		btnFileOpen.setText("ファイルを開く");
		Button btnClose = new Button(composite, SWT.NONE);
		btnClose.setText("閉じる");
		// HORIZONTAL_ALIGN_END keeps the buttons at the right edge instead of stretching them
		// across the row.
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gridData.horizontalSpan = 2;
		composite.setLayoutData(gridData);

		// ファイルを開くボタンの動作
		btnFileOpen.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final FileDialog fileDlg = new FileDialog(shell, SWT.OPEN);
				final String[] exts = new String[] { "*.jpg", "*.*" };
				fileDlg.setFilterExtensions(exts);
				final String[] filterNames = new String[] { "jpegファイル(*.jpg)", "全てのファイル(*.*)" };
				fileDlg.setFilterNames(filterNames);
				fileDlg.setText("画像ファイルを開く");
				final String selectedFilename = fileDlg.open();
				// FileDialog.open returns null when the dialog is cancelled, so nothing changes in
				// that case.
				if (selectedFilename != null && !selectedFilename.isEmpty()) {
					// 前回のPaintListenerが残っていたら削除する
					if (canvas.isListening(SWT.Paint)) {
						// Only the first paint listener is removed, because
						// ReadFromImageFile_Canvas adds one per loaded image. The image disposed
						// next is the one stored together with that listener.
						canvas.removeListener(SWT.Paint, canvas.getListeners(SWT.Paint)[0]);
						((Image) canvas.getData()).dispose();
					}
					ImageViewerTest.this.ReadFromImageFile_Canvas(canvas, selectedFilename);
				}
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
				// nop
			}
		});
		// 閉じるボタンの動作
		btnClose.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Disposing the shell ends the loop in main and also disposes the canvas, which
				// fires its dispose listener.
				shell.dispose();
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
				// nop
			}
		});
	}

	/**
	 * ラベルに画像を表示する。
	 * @param label
	 * @param filename
	 */
	private void ReadFromImageFile_Label(final Label label, final String filename) {
		// If the file cannot be loaded, the error is printed and the label keeps its previous
		// image.
		try {
			final Image image = new Image(this.getDisplay(), filename);
			label.setImage(image);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * キャンバスに画像を表示する。
	 * @param canvas
	 * @param filename
	 */
	private void ReadFromImageFile_Canvas(final Canvas canvas, final String filename) {
		final Image image;
		try {
			// If decoding fails, the method returns before setData and addPaintListener, so no
			// listener or image is attached.
			image = new Image(canvas.getDisplay(), filename);
		} catch (final Exception e) {
			e.printStackTrace();
			return;
		}
		// 次に開くときと閉じるときに破棄できるよう、表示する画像を覚えておく
		canvas.setData(image);
		// サイズ変更されたときに再描画するためのリスナー
		canvas.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(final PaintEvent e) {
				// 画像の縦横比を求める
				final float imageRatio = (float) image.getImageData().width / image.getImageData().height;

				// Canvasの縦の大きさに対する画像の縦の倍率を求め、その倍率で画像の横の大きさを定数拡大した際にCanvasの横幅を超えるかチェック
				if (canvas.getSize().y * imageRatio > canvas.getSize().x) {
					e.gc.drawImage(
							image, // 描画する紙を入れたコンテナ
							// image copy area
							0, 0, image.getImageData().width, image.getImageData().height,
							0, 0, // paste position
							canvas.getSize().x, (int) (canvas.getSize().x / imageRatio)); // といったサイズで印刷
				} else {
					e.gc.drawImage(
							image, // 描画する紙を入れたコンテナ
							// image copy area
							0, 0, image.getImageData().width, image.getImageData().height,
							0, 0, // paste position
							(int) (canvas.getSize().y * imageRatio), canvas.getSize().y); // サイズ
				}
			}

		});

		// リスナーを登録しただけでは再描画されないので再描画を要求する
		canvas.redraw();
	}

	/**
	 * An SWT Shell rejects subclasses unless checkSubclass is overridden. The empty body is what
	 * lets this class extend Shell.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
