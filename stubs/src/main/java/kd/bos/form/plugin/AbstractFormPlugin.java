// Stand-in for the host platform's class: a plug-in of a form; the host hands it its view.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin {
	public abstract IFormView getView();
}
