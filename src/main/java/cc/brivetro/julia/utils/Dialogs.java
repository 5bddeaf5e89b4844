/*
 * Helpers that build modal alert dialogs and report the pressed button through callback
 * interfaces, either of which may be null. setCancelable(false) means back presses and outside
 * taps do not close them, so each dialog ends only through its buttons.
 */
package cc.brivetro.julia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class Dialogs {
  public static interface IErrorResult {
    public void ok();
  }
  public static interface IPromptResult {
    /** The prompt input was cancelled.
     */
    public void cancel();
    public void ok(String msg);
  }

  /**
   * Exactly one of ok or cancel reaches promptResult, once the user presses a button.
   */
  public static void showPromptInput(Context ctx, String promptMsg,
      final IPromptResult promptResult) {    
    final EditText input = new EditText(ctx);

    AlertDialog.Builder b = new AlertDialog.Builder(ctx)
        .setMessage(promptMsg).setView(input).setCancelable(false)
        .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface d, int whichButton) {
                // The text is read when OK is pressed, so it is whatever the user has typed by
                // then.
                String text = input.getText().toString();
                if (promptResult != null) {
                  promptResult.ok(text);
                }
              }
            }).setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                if (promptResult != null) {
                  promptResult.cancel();
                }
              }
            });
    b.create();
    b.show();
  }
  
  /**
   * ok is the label of the single button, and errorResult.ok runs after the dialog is dismissed.
   */
  public static void errorDialog(Context ctx, String title, String prompt,
      String ok, final IErrorResult errorResult) {    
    AlertDialog.Builder b = new AlertDialog.Builder(ctx)
        .setTitle(title)
        .setMessage(prompt)
        .setCancelable(false)
        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (errorResult != null) {
                  errorResult.ok();
                }
              }
            });
    b.create();
    b.show();
  }
}
