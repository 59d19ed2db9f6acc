import java.io.IOException;
public class metadataWrite {
	public void writeJPG(String path) throws IOException {}
	public void writePNG(String path) throws IOException {}
	public void writeTIFF(String path) throws IOException {}
	public void writeBMP(String path) throws IOException {}
	public void writeNoMeta(String path) throws IOException {}
}
