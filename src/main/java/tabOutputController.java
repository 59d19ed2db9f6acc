public class tabOutputController {
	public void setDataModel(dataModel dataModel) {}
	public void setupListeners() {}
	public void setDataModelValues() {}
}
