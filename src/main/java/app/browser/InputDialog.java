/*
 * Modal dialog that asks for two values, a plain text field and a masked password field, under a
 * message line. Callers set message (and the title through setText), then call open. open builds
 * the shell and runs the event loop until the shell is disposed, so the answers are in firstValue
 * and secondValue when it returns. OK copies both fields and Cancel sets both to null; closing the
 * window through its trim leaves them as they were.
 */
package app.browser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class InputDialog extends Dialog {
	public String message;
	public String firstValue;
	public String secondValue;

	public InputDialog(Shell parent) {
		this(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
	}

	/**
	 * The style argument is ignored: the dialog is always application-modal with a title bar.
	 */
	private InputDialog(Shell parent, int style) {
		super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
	}

	public void open() {
		final Shell shell = new Shell(getParent(), getStyle());
		shell.setData("ALLOW_TRAVERSE", true);
		shell.setText(getText());
		final InputDialog dialog = this;
		shell.setLayout(new GridLayout(2, true));
		
		Label lblMessage = new Label(shell, SWT.NONE);
		// message must be set before open, because SWT's Label.setText rejects null.
		lblMessage.setText(message);
		GridData gd_lblMessage = new GridData();
		gd_lblMessage.horizontalSpan = 2;
		lblMessage.setLayoutData(gd_lblMessage);
		
		final Text txtUsername = new Text(shell, SWT.BORDER);
		GridData gd_txtUsername = new GridData(GridData.FILL_HORIZONTAL);
		gd_txtUsername.horizontalSpan = 2;
		txtUsername.setLayoutData(gd_txtUsername);
		
		final Text txtPassword = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		// Its own layout data (GridData keeps each control's sizes), like the first field's: it
		// also spans both columns and fills horizontally.
		GridData gd_txtPassword = new GridData(GridData.FILL_HORIZONTAL);
		gd_txtPassword.horizontalSpan = 2;
		txtPassword.setLayoutData(gd_txtPassword);
		

		Button btnOK = new Button(shell, SWT.PUSH);
		btnOK.setText("OK");
		btnOK.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnOK.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
			    dialog.firstValue = txtUsername.getText();
			    dialog.secondValue = txtPassword.getText();
				shell.close();
			}
		});

		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText("Cancel");
		btnCancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnCancel.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
			    dialog.firstValue = null;
			    dialog.secondValue = null;
				shell.close();
			}
		});
		
		// Tab order runs through both fields and then the buttons. OK is the default button, so
		// pressing Enter in a field confirms.
		shell.setTabList(new Control[]{txtUsername, txtPassword, btnOK, btnCancel});
		shell.setDefaultButton(btnOK);
		shell.pack();
		shell.open();
		Display display = getParent().getDisplay();
        // Blocks here until OK, Cancel or the window trim disposes the shell.
        while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                        display.sleep();
                }
        }
	}
}
