public class tabProcessingController {
	public void setDataModel(dataModel dataModel) {}
	public void setupListeners() {}
	public void setDataModelValues() {}
}
