/*
 * Holds an image together with a range whose end is start plus length.
 */
import javax.microedition.lcdui.Image;

final class FrameSlice {

	public Image image;
	public int start;
	public int end;

	public FrameSlice(Cheats parent, Image image, int start, int length) {
		this.image = image;
		this.start = start;
		this.end = start + length;
	}
}
