/*
 * Shows modal dialogs for a missing internet connection and for errors. The connectivity check
 * resolves the API server host name taken from resources. The no-internet dialog stays open until
 * a retry finds that the host resolves; then it closes and runs the optional action.
 */
package ru.dalviza.sotalcloud.Utility.View;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.net.UnknownHostException;

import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.Data.LocaleService;

public class AlertMessage
{
    public static void showInternetMissingMessage(@NonNull Context context)
    {
        showInternetMissingMessage(context, null);
    }

    /**
     * The dialog is not cancelable, so the retry button is the only way out.
     */
    public static void showInternetMissingMessage(@NonNull Context context, @Nullable final Runnable action)
    {
        LocaleService.Locale localeService = LocaleService.Companion.getShared().getCurrentLocale(context);
        final AlertDialog alert = new AlertDialog.Builder(context)
                .setMessage(localeService.value("no_internet_message"))
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setNeutralButton(localeService.value("retry_button"), null)
                .create();
        alert.show();
        // Buttons exist only after show(). Replacing the click listener here also stops the dialog
        // from closing itself on every tap.
        final Button rawCloseButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
        rawCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each tap starts its own check, so several checks may be in flight at once.
                AlertMessage.checkInternetConnection(context).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action()
                {
                    @Override
                    public void run() throws Exception
                    {   // no internet problem pass
                        // A later check that succeeds after an earlier one already closed the
                        // dialog returns here, so the action runs once.
                        if (!alert.isShowing())
                        {
                            return;
                        }
                        alert.dismiss();
                        if (action != null)
                        {
                            action.run();
                        }
                    }
                }, new Consumer<Throwable>()
                {
                    // On failure the dialog simply stays up for another retry.
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception
                    {   // dialog still on screen - user will repeat request
                    }
                });
            }
        });
    }

    @NonNull
    public static Completable checkInternetConnection(@NonNull final Context context)
    {
        String domainName = context.getString(R.string.api_server_address);
        final String serverDomain ;
        if(domainName.startsWith("http://"))
        {
            domainName = domainName.substring("http://".length());
        }
        if(domainName.startsWith("https://"))
        {
            domainName = domainName.substring("https://".length());
        }
        if(domainName.endsWith("/"))
        {
            domainName = domainName.substring(0,domainName.length()-1);
        }
        serverDomain = domainName;

        // The chain ends on the io scheduler, so the blocking DNS lookup in the source below runs
        // off the main thread.
        final Completable connectionCompletable = Completable.complete().observeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.io())
                .andThen(new CompletableSource()
                {
                    @Override
                    public void subscribe(@NonNull CompletableObserver observer)
                    {
                        boolean success = true;
                        try
                        {
                            success = !InetAddress.getByName(serverDomain).toString().equals("");
                        }
                        catch(UnknownHostException exception)
                        {
                            success = false;
                        }

                        if (success)
                        {
                            observer.onComplete();
                        }
                        else
                        {
                            // The error carries the host name that failed to resolve.
                            observer.onError(new UnknownHostException(serverDomain));
                        }
                    }
                });
        return connectionCompletable;
    }

    /**
     * Cancelable, and the OK button uses the dialog's default dismiss behavior because its
     * listener is null.
     */
    public static void showErrorMessage(@NonNull Context context, @NonNull Throwable error)
    {
        AlertDialog alert = new AlertDialog.Builder(context)
                .setMessage(error.getLocalizedMessage())
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(true)
                .setNeutralButton("OK", null)
                .create();
        alert.show();
    }

}
