package com.mellania.android.shared.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mellania.android.shared.util.Callback;
import com.mellania.android.shared.util.ColorParser;
import com.mellania.android.shared.util.Result;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Base activity class used for defining a set of common behavior for
 * activities to derive from.
 */
public abstract class BaseActivity extends Activity {

    private static String CALLBACK_REGEX = "\\A[(?:onSuccess)(?:onFailure)]+\\(+['\"]+(.*)['\"]+\\)+\\z";
    private static Pattern callbackPattern = Pattern.compile(CALLBACK_REGEX, Pattern.CASE_INSENSITIVE);

    private boolean inputEnabled;

    protected Handler handler;

    protected boolean featureRequested = false;

    protected TextView titleView = null;
    protected Button backButton = null;
    protected Button nextButton = null;

    /**
     * Logs the error with its tag, then the captured calling stack if it is non-empty.
     */
    public static void logAsyncException(
            Throwable e, List<StackTraceElement> stackTrace, Object tag) {
        final String logTag = "asyncException";
        if (Log.isLoggable(logTag, Log.ERROR)) {
            Log.e(logTag, String.valueOf(tag), e);
            if (stackTrace != null && !stackTrace.isEmpty()) {
                Log.e(logTag, "Calling stack:");
                ColorParser.logStackTrace(logTag, stackTrace);
            }
        }
    }

    /**
     * Task that reschedules itself through the activity's handler. running stays true from
     * scheduling until the task starts, so startIfIdle will not post it twice.
     */
    public abstract class RetryTask<T> implements Runnable {

        private boolean running;

        /**
         * An error result is logged and retryTask is run unless handleError returns true. A
         * success goes to onResponse, with retryTask as its failure action.
         */
        private final Callback<T, Long> callback = new Callback<T, Long>() {
            @Override
            public void handle(Result<T, Long> result) {
                if (result.hasError()) {
                    if (!handleError(result.getError(), result.getTag())) {
                        logAsyncException(
                                result.getError(), result.getStackTrace(), result.getTag());
                        runOnUiThread(retryTask);
                    }
                } else {
                    onResponse(result.getValue(), result.getTag(), retryTask);
                }
            }
        };

        private final Runnable retryTask = new Runnable() {
            @Override
            public void run() {
                // If nextDelay(-1) returns -1 the base delay is 5 s, otherwise 30 s. startIfIdle
                // then passes that value through nextDelay again.
                long delay = (nextDelay(-1) == -1) ? 5000L : 30000L;
                startIfIdle(delay);
            }
        };

        protected RetryTask() {
        }

        protected abstract void performRequest(Callback<T, Long> callback);

        protected abstract void onResponse(T result, long requestId, Runnable onFailure);

        public boolean isRunning() {
            return running;
        }

        /**
         * Returning true skips logging and rescheduling for that error.
         */
        protected boolean handleError(Throwable e, long requestId) {
            // For extension
            return false;
        }

        public void stop() {
            // With no handler there is no post to remove. running is cleared either way.
            if (isRunning() && handler != null) {
                handler.removeCallbacks(this);
            }
            running = false;
        }

        /**
         * With a null handler nothing is posted, yet running is still set, so startIfIdle skips
         * until stop() is called.
         */
        public void scheduleDelayed(long delay) {
            postTask(this, delay);
            running = true;
        }

        public void startIfIdle(long delay) {
            if (!isRunning()) {
                scheduleDelayed(nextDelay(delay));
            }
        }

        /**
         * Calculates the next delay to run the work item.
         *
         * @param delay The current delay value.
         * @return A delay value.
         */
        public abstract long nextDelay(long delay);

        @Override
        public final void run() {
            // Cleared before the request so the callback can schedule the next run.
            running = false;
            performRequest(callback);
        }
    }

    /**
     * Gets the value of a specific intent extra, or returns the default value
     * if it does not exist.
     *
     * @param key The name of the desired key.
     * @param defaultValue The default value to use if the key does not exist.
     * @return The key's value; or the default value if it doesn't exist.
     */
    public String getExtraOrDefault(String key, String defaultValue) {
        // A missing key or any exception while reading the intent falls back to the default.
        try {
            String retrievedValue = this.getIntentExtra(key);
            if (retrievedValue != null) {
                return retrievedValue;
            }
        } catch (Exception e) {
            // ignored
        }
        return defaultValue;
    }

    /**
     * Enables {@link View}.
     * @param view The {@link View} to be enabled
     */
    protected void enableView(final View view) {
        // Runs on the UI thread, so callers on other threads can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        });
    }

    /**
     * Displays a toast message.
     * @param msg The message to display on the Toast
     */
    protected void showToast(final CharSequence msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts a task to the handler, if there is one.
     * @param task a {@link Runnable} object
     * @param delay The delay before the task runs, in milliseconds
     */
    protected void postTask(Runnable task, long delay) {
        // Posts are dropped while the handler is null, which is the case between onPause and
        // onResume.
        if (handler != null) {
            handler.postDelayed(task, delay);
        }
    }

    /**
     * Sets if input is enables.
     * @param inputEnabled Is the input enabled
     */
    public void setInputEnabled(boolean inputEnabled) {
        // Repeated calls with the same value do nothing. FLAG_NOT_TOUCHABLE blocks touches to the
        // whole window. backButton and nextButton must be set before this runs, or it throws
        // NullPointerException.
        if (inputEnabled != this.inputEnabled) {
            this.inputEnabled = inputEnabled;
            if (inputEnabled) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
            getBackButton().setEnabled(inputEnabled);
            getNextButton().setEnabled(inputEnabled);
        }
    }

    /**
     * Return the value of the desired intent extra if it exists.
     * @param key the bundle key that we are retrieving the value of
     * @return The value desired, else null if it does not exist
     */
    public String getIntentExtra(String key){
        Bundle bundle = getIntent().getExtras();
        String value = null;

        if (bundle != null) {
            value = bundle.getString(key);
        }

        return value;
    }

    public void dismissKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void goBack(View view) {
        // Calls the platform back handling directly and skips the inputEnabled check in
        // onBackPressed.
        super.onBackPressed();
    }

    public void goNext(View view) {
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored while input is disabled.
        if (inputEnabled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before content is set. The result records whether the
        // custom title was granted.
        featureRequested = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @Override
    protected void onPause() {
        // Drops pending posts and the handler so nothing runs while paused. postTask does nothing
        // until onResume.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume gets a new handler and re-enables input.
        handler = new Handler();
        setInputEnabled(true);
    }

    @Override
    public void setTitle(CharSequence title) {
        // titleView must be set before this is called.
        getTitleView().setText(title);
        super.setTitle(title);
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    public final boolean isFeatureRequested() {
        return featureRequested;
    }

    protected final TextView getTitleView() {
        return titleView;
    }

    protected final Button getBackButton() {
        return backButton;
    }

    protected final Button getNextButton() {
        return nextButton;
    }


    private AlertDialog.Builder errorDialog;
    /**
     * Set while the dialog is up and cleared by OK or cancel, so showErrorDialog shows at most one
     * dialog at a time.
     */
    boolean dialogShowing = false;

    protected void createErrorDialog() {
        errorDialog = new AlertDialog.Builder(this);

        errorDialog.setTitle("Error");
        errorDialog.setMessage("The request could not be completed; the network is not available.");
        errorDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogShowing = false;
            }
        });

        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
    }

    /**
     * The first call builds the dialog and always shows it. Later calls return early while one is
     * showing. Each show() creates a new dialog from the builder.
     */
    void showErrorDialog() {
        if (errorDialog == null){
            createErrorDialog();
        }

        else if (dialogShowing) {
            return;
        }

        dialogShowing = true;
        errorDialog.show();
    }

    /**
     * Wraps showErrorDialog so it can be posted as a Runnable.
     */
    protected Runnable showErrorRunnable = new Runnable() {
        @Override
        public void run() {
            showErrorDialog();
        }
    };
}
