/*
 * onCreate reads the intent's target extra once, then either forwards the intent elsewhere or
 * loads one item through a view model and fills two text views from a callback. The news and
 * calendar branches differ only in which view model they use, which id extra they read and which
 * fields land in the title and text views.
 */
package uk.co.syrodex.myschoolapp.app.push;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import uk.co.syrodex.myschoolapp.app.AppCompatActivityExt2;
import uk.co.syrodex.myschoolapp.app.AppDefinition;
import uk.co.syrodex.myschoolapp.app.LoginActivity;
import uk.co.syrodex.myschoolapp.app.R;
import uk.co.syrodex.myschoolapp.app.StartupActivity;
import uk.co.syrodex.myschoolapp.app.viewmodels.CalendarViewModel;
import uk.co.syrodex.myschoolapp.app.viewmodels.NewsViewModel;

/**
 * Shows what a push message points at: target "news" (news_item_id) or "calendar"
 * (calendar_event_id). Any other target starts the app at LoginActivity. With no translations
 * loaded yet, the extras go to StartupActivity first.
 */
public class PushNotificationActivity extends AppCompatActivityExt2 {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // putExtras copies every extra, so the target and the item id survive the detour.
        if (AppDefinition.getInstance().getTranslations().isEmpty()) {
            // Opened in a fresh process: StartupActivity loads the translations and comes back here
            startActivity(new Intent(this, StartupActivity.class).putExtras(getIntent()));
            finish();
            return;
        }
        String target = getIntent().getStringExtra("target");
        // A missing target is null and fails both equals checks, so it also goes to LoginActivity.
        if (!"news".equals(target) && !"calendar".equals(target)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_push_notification);
        TextView title = findViewById(R.id.push_title);
        TextView text = findViewById(R.id.push_text);
        if ("news".equals(target)) {
            NewsViewModel newsModel = new ViewModelProvider(this).get(NewsViewModel.class);
            // The id extra is a string, and parseInt throws NumberFormatException when it is
            // absent or not a number; for example, "42" gives 42, but null throws.
            newsModel.findNewsByIdPushNotification(Integer.parseInt(getIntent().getStringExtra("news_item_id")), news -> {
                // A null result leaves both views empty, and the callback returns true either way.
                if (news != null) {
                    title.setText(news.title);
                    text.setText(news.text);
                }
                return true;
            });
        } else {
            CalendarViewModel calendarModel = new ViewModelProvider(this).get(CalendarViewModel.class);
            calendarModel.findCalendarEventPushNotification(Integer.parseInt(getIntent().getStringExtra("calendar_event_id")), event -> {
                if (event != null) {
                    // A calendar event shows its description as the title and its date as the
                    // body.
                    title.setText(event.description);
                    text.setText(event.date);
                }
                return true;
            });
        }
    }
}
