// Stand-in for the host platform's interface: an open form as the user sees it.
package kd.bos.form;

public interface IFormView {
	void showMessage(String message);
}
