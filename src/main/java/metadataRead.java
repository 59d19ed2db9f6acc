public class metadataRead {
	public Integer[] readDpiFromImage() { return new Integer[] {0, 0}; }
}
