/*
 * Builds the scrolling settings page as a column of sections that refresh() throws away and
 * rebuilds from the Data held by MainActivity. Each control edits a Data field in place and
 * persists it with Store.save or activity.changed(), and most then call refresh() so the page
 * redraws from the new state. Sync pairing goes either through a pasted code (applyCode) or the
 * two-field manual dialog; both end in connect(), which stores the server, turns automatic sync
 * on, saves, redraws and starts a sync. The screen-size choice instead rebuilds the whole
 * activity, reopening it on tab 4.
 */
package app.shopping;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Settings: sync, people, groups, alarms, screen size, updates and help. */
final class SettingsScreen extends LinearLayout implements MainActivity.Refreshable {
  /**
   * Owning activity; supplies the shared Data plus the toast, sync, persistence and rebuild calls
   * used by every section.
   */
  private final MainActivity activity;
  /**
   * Column inside the scroll view that refresh() empties and refills; every section adds its views
   * here.
   */
  private final LinearLayout col;

  SettingsScreen(MainActivity a) {
    super(a);
    activity = a;
    setOrientation(VERTICAL);
    setBackgroundColor(Ui.BG);
    addView(Ui.header(activity, activity.getString(R.string.settings), false),
      new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    col = Ui.column(activity);
    // Height 0 with weight 1 lets the scroll area take all the space left below the header.
    addView(Ui.scroll(activity, col),
      new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
  }

  /**
   * Standard layout params for a full-width control, giving the spacing used between most entries
   * in the column.
   */
  private LayoutParams gap() {
    return Ui.lpMargin(activity, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0);
  }

  /**
   * Appends a full-width button with the standard spacing; all section buttons go through here.
   */
  private void btn(String label, int bg, int fg, android.view.View.OnClickListener go) {
    col.addView(Ui.button(activity, label, bg, fg, go), gap());
  }

  public void refresh() {
    // Clearing first is what stops each refresh from stacking a second copy of every section.
    col.removeAllViews();
    Data d = activity.d;

    syncSection(d);
    peopleSection(d);
    groupsSection(d);
    alarmSection(d);

    col.addView(Ui.heading(activity, activity.getString(R.string.screen_title)));
    col.addView(Ui.note(activity, activity.getString(R.string.screen_note)));
    col.addView(new Ui.Choice(activity,
      Arrays.asList(activity.getString(R.string.screen_auto),
        activity.getString(R.string.screen_phone),
        activity.getString(R.string.screen_tablet)),
      Arrays.asList("auto", "phone", "tablet"),
      d.screen, v -> {
        // Saves, then rebuilds the whole activity so the new layout mode takes effect, reopening
        // it on tab 4.
        d.screen = v; Store.save(activity); activity.tab = 4; activity.build();
      }), gap());

    col.addView(Ui.heading(activity, activity.getString(R.string.set_update_title)));
    col.addView(Ui.note(activity, activity.getString(R.string.set_update_note)));
    // Label joins the update-check text and the version line with a middle dot; tapping shows the
    // update status.
    btn(UpdateCheck.label(activity) + " \u00b7 " + UpdateCheck.versionLine(activity),
      Ui.BTN, Ui.TEXT, v -> UpdateCheck.status(activity));

    col.addView(Ui.heading(activity, activity.getString(R.string.help_title)));
    LinearLayout hb = new LinearLayout(activity);
    // The three buttons share the row equally through weight 1, with 4-unit margins only between
    // neighbours.
    hb.addView(Ui.button(activity, activity.getString(R.string.help), Ui.BTN, Ui.TEXT,
      v -> helpDialog()), Ui.lpMargin(activity, 0, LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
    hb.addView(Ui.button(activity, activity.getString(R.string.terms), Ui.BTN, Ui.TEXT,
      v -> License.show(activity)), Ui.lpMargin(activity, 0, LayoutParams.WRAP_CONTENT, 1, 4, 0, 4, 0));
    hb.addView(Ui.button(activity, activity.getString(R.string.about), Ui.BTN, Ui.TEXT,
      v -> About.show(activity, "\uD83D\uDED2", activity.getString(R.string.app_name),
        UpdateCheck.versionLine(activity), activity.getString(R.string.about_tagline))),
      Ui.lpMargin(activity, 0, LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
    col.addView(hb, gap());
  }

  /**
   * Wraps the help text in a scroll view so long text stays reachable inside the dialog; Close has
   * no handler and only dismisses.
   */
  private void helpDialog() {
    TextView t = Ui.text(activity, activity.getString(R.string.help_text), 14, Ui.TEXT, false);
    t.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 8), Ui.dp(activity, 20), Ui.dp(activity, 8));
    ScrollView sv = new ScrollView(activity);
    sv.addView(t);
    new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
      .setTitle(R.string.help).setView(sv)
      .setPositiveButton(R.string.close, null).show();
  }

  /**
   * Status card, copy-code, sync-now, auto-sync and forget appear only while SyncRunner.configured
   * is true; pasting a code and manual entry are always offered.
   */
  private void syncSection(Data d) {
    col.addView(Ui.heading(activity, activity.getString(R.string.set_sync)));
    col.addView(Ui.note(activity, activity.getString(R.string.set_sync_note)));

    boolean ok = SyncRunner.configured(d);
    LinearLayout card = Ui.card(activity, Ui.CARD);
    card.addView(Ui.text(activity, ok ? activity.getString(R.string.sync_status_on,
      SyncRunner.serverLabel(d)) : activity.getString(R.string.sync_status_off), 15,
      ok ? Ui.GOOD : Ui.WARN, true));
    // The last-sync line appears only once a time is recorded (syncAt above 0), in the device's
    // short date and time style.
    if (ok && d.syncAt > 0)
      card.addView(Ui.note(activity, activity.getString(R.string.sync_last,
        java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT)
          .format(new java.util.Date(d.syncAt)))));
    if (ok && !d.syncMsg.isEmpty())
      card.addView(Ui.note(activity, d.syncMsg));
    col.addView(card, gap());

    btn(activity.getString(R.string.sync_paste_code), Ui.ACCENT, Color.BLACK,
      v -> Dlg.inputCode(activity, activity.getString(R.string.sync_code_title),
        activity.getString(R.string.sync_code_hint), this::applyCode));

    if (ok) {
      btn(activity.getString(R.string.sync_copy_code), Ui.BTN, Ui.TEXT,
        v -> {
          // Packs the stored address and key with the app tag "shopping" into a pairing code for
          // another device to paste.
          Dlg.copy(activity, Pairing.make(d.syncUrl, d.syncKey, "shopping"));
          activity.toast(activity.getString(R.string.sync_code_copied));
        });
      col.addView(Ui.note(activity, activity.getString(R.string.sync_copy_note)));
      // The label is picked when the page is built, so tapping starts a sync and then refreshes to
      // show the syncing text while SyncRunner reports it running.
      btn(activity.getString(SyncRunner.running() ? R.string.sync_syncing : R.string.sync_now),
        Ui.BTN, Ui.TEXT, v -> { activity.syncNow(false); refresh(); });
      col.addView(Ui.text(activity, activity.getString(R.string.sync_auto), 15, Ui.TEXT, false),
        Ui.lpMargin(activity, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 10, 0, 0));
      col.addView(Ui.onOff(activity, d.autoSync, v -> { d.autoSync = v; Store.save(activity); }), gap());
    }

    btn(activity.getString(R.string.sync_enter_manual), Ui.BTN, Ui.TEXT,
      v -> Dlg.input2(activity, activity.getString(R.string.sync_enter_manual),
        activity.getString(R.string.sync_address), d.syncUrl,
        activity.getString(R.string.sync_key), "", (url, key) -> {
          // Rejects an address Pairing.validUrl refuses or a key under 8 characters; a 7-character
          // key only shows the bad-code toast and stores nothing.
          if (!Pairing.validUrl(url) || key.length() < 8) {
            activity.toast(activity.getString(R.string.sync_code_bad));
            return;
          }
          connect(Pairing.baseUrl(url), key);
        }));

    if (ok)
      btn(activity.getString(R.string.sync_forget), Ui.BTN, Ui.BAD,
        v -> Dlg.confirm(activity, activity.getString(R.string.sync_forget),
          activity.getString(R.string.sync_forget_q),
          activity.getString(R.string.sync_forget), () -> {
            // Clears address and key to empty strings, then saves and redraws the section.
            SyncRunner.setServer(d, "", "");
            Store.save(activity);
            refresh();
          }));
  }

  /**
   * Shows the bad-code toast for a code Pairing.parse cannot read; an empty app tag is accepted,
   * but any other tag than "shopping" is refused, so only untagged or matching codes reach
   * connect.
   */
  private void applyCode(String code) {
    Pairing.Code p = Pairing.parse(code);
    if (p == null) { activity.toast(activity.getString(R.string.sync_code_bad)); return; }
    if (!p.app.isEmpty() && !p.app.equals("shopping")) {
      activity.toast(activity.getString(R.string.sync_code_other_app)); return;
    }
    connect(Pairing.baseUrl(p.url), p.key);
  }

  private void connect(String url, String key) {
    Data d = activity.d;
    // setServer runs only when address or key differs, so re-pasting the same code leaves the
    // stored server untouched; auto-sync is switched on either way.
    boolean changed = !url.equals(d.syncUrl) || !key.equals(d.syncKey);
    if (changed) SyncRunner.setServer(d, url, key);
    d.autoSync = true;
    Store.save(activity);
    refresh();
    // The sync starts only after saving and redrawing, so the new settings are persisted before it
    // runs.
    activity.syncNow(false);
  }

  // ---- Household -------------------------------------------------------

  private void peopleSection(Data d) {
    col.addView(Ui.heading(activity, activity.getString(R.string.set_people)));
    col.addView(Ui.note(activity, activity.getString(R.string.set_people_note)));

    List<Data.Member> people = d.members();
    for (Data.Member p : people) {
      LinearLayout row = Ui.card(activity, Ui.CARD);
      row.setOrientation(HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.addView(Ui.badge(activity, p, 30),
        Ui.lpMargin(activity, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 10, 0));
      // A star marks the person whose id equals d.me; tapping the card opens that person in the
      // member editor.
      row.addView(Ui.text(activity, p.name + (p.id.equals(d.me) ? "  \u2605" : ""), 16, Ui.TEXT, true),
        Ui.lp(0, -2, 1));
      row.addView(Ui.text(activity, "\u270E", 20, Ui.DIM, false));
      row.setOnClickListener(v -> ItemDialog.member(activity, p));
      col.addView(row, Ui.lpMargin(activity, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 4, 0, 4));
    }
    btn(activity.getString(R.string.person_add), Ui.BTN, Ui.TEXT,
      v -> ItemDialog.member(activity, null));

    // The this-phone chooser shows only with at least one person; picking sets d.me, persists
    // through activity.changed() and redraws so the star moves.
    if (!people.isEmpty()) {
      col.addView(Ui.note(activity, activity.getString(R.string.who_this_phone)),
        Ui.lpMargin(activity, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 10, 0, 0));
      List<String> labels = new ArrayList<>(), vals = new ArrayList<>();
      for (Data.Member m : people) { labels.add(m.name); vals.add(m.id); }
      col.addView(new Ui.Choice(activity, labels, vals, d.me, v -> {
        d.me = v; activity.changed(); refresh();
      }), gap());
    }
  }

  private void groupsSection(Data d) {
    col.addView(Ui.heading(activity, activity.getString(R.string.set_groups)));
    col.addView(Ui.note(activity, activity.getString(R.string.set_groups_note)));

    for (Data.Group g : d.groups()) {
      LinearLayout row = Ui.card(activity, Ui.CARD);
      row.setOrientation(HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      LinearLayout txt = new LinearLayout(activity);
      txt.setOrientation(VERTICAL);
      txt.addView(Ui.text(activity, g.name, 16, Ui.TEXT, true));
      StringBuilder who = new StringBuilder();
      // Joins member names with commas only between entries, so members a and b give "a-name,
      // b-name" with no trailing separator.
      for (String id : g.members)
        who.append(who.length() > 0 ? ", " : "").append(d.memberName(id));
      txt.addView(Ui.note(activity, who.toString()));
      row.addView(txt, Ui.lp(0, -2, 1));
      row.addView(Ui.text(activity, "\u270E", 20, Ui.DIM, false));
      row.setOnClickListener(v -> AudienceDialog.group(activity, g));
      col.addView(row, Ui.lpMargin(activity, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 4, 0, 4));
    }
    // The add-group button needs more than one person, so with zero or one it is hidden, while
    // existing groups stay listed and editable.
    if (d.members().size() > 1)
      btn(activity.getString(R.string.group_add), Ui.BTN, Ui.TEXT,
        v -> AudienceDialog.group(activity, null));
  }

  private void alarmSection(Data d) {
    col.addView(Ui.heading(activity, activity.getString(R.string.set_alarm)));
    col.addView(Ui.note(activity, activity.getString(R.string.set_alarm_note)));

    // Whose alarms this phone sounds; the empty id stands for everyone.
    Set<String> ring = d.ringSet();
    // ids and labels run in parallel, index i describing one chip; slot 0 is the empty id with the
    // everyone label.
    List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
    ids.add(""); labels.add(activity.getString(R.string.filter_everyone));
    for (Data.Member m : d.members()) { ids.add(m.id); labels.add(m.name); }
    LinearLayout row = new LinearLayout(activity);
    HorizontalScrollView hs = new HorizontalScrollView(activity);
    hs.setHorizontalScrollBarEnabled(false);
    for (int i = 0; i < ids.size(); i++) {
      final String id = ids.get(i);
      row.addView(Ui.chip(activity, labels.get(i),
        ring.contains(id), v -> {
          // Toggles the id in a freshly read set, copies it into ringFor, sets ringSet true, then
          // persists and redraws so the chip states update.
          Set<String> s = d.ringSet();
          if (s.contains(id)) s.remove(id); else s.add(id);
          d.ringFor.clear(); d.ringFor.addAll(s); d.ringSet = true;
          activity.changed(); refresh();
        }), Ui.lpMargin(activity, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 6, 0));
    }
    hs.addView(row);
    col.addView(hs, gap());

    col.addView(Ui.text(activity,
      activity.getString(R.string.set_morning, d.morning), 15, Ui.TEXT, false),
      Ui.lpMargin(activity, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 12, 0, 0));
    btn(d.morning, Ui.BTN, Ui.TEXT, v -> {
      // Reads hour and minute from fixed positions, so d.morning must look like "HH:MM", e.g.
      // "07:30" gives 7 and 30; another shape can throw when tapped.
      int h = Integer.parseInt(d.morning.substring(0, 2));
      int m = Integer.parseInt(d.morning.substring(3, 5));
      new android.app.TimePickerDialog(activity, android.R.style.Theme_Material_Dialog,
        (tp, hh, mm) -> {
          // Writes back zero-padded under Locale.ROOT so the digits stay ASCII and the
          // fixed-position parse above keeps working, e.g. 6 and 5 become "06:05".
          d.morning = String.format(Locale.ROOT, "%02d:%02d", hh, mm);
          activity.changed(); refresh();
        }, h, m, true).show();
    });

    col.addView(Ui.text(activity, activity.getString(R.string.set_ring_stores), 15, Ui.TEXT, false),
      Ui.lpMargin(activity, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 12, 0, 0));
    // Choice works on strings, so the boolean ringStores is shown as "1" or "0" and mapped back on
    // change; no refresh follows because the choice already shows the new state.
    col.addView(new Ui.Choice(activity,
      Arrays.asList(activity.getString(R.string.on), activity.getString(R.string.off)),
      Arrays.asList("1", "0"), d.ringStores ? "1" : "0",
      v -> { d.ringStores = v.equals("1"); activity.changed(); }), gap());

    // Test buttons: a plain notification and a loud alarm.
    LinearLayout test = new LinearLayout(activity);
    test.addView(Ui.button(activity, activity.getString(R.string.alarm_test_note),
      Ui.BTN, Ui.TEXT, v -> Alarms.test(activity, false)),
      Ui.lpMargin(activity, 0, LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
    test.addView(Ui.button(activity, activity.getString(R.string.alarm_test_loud),
      Ui.BTN, Ui.TEXT, v -> Alarms.test(activity, true)),
      Ui.lpMargin(activity, 0, LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
    col.addView(test, gap());
    col.addView(Ui.note(activity, activity.getString(R.string.set_alarm_battery)), gap());
  }
}
