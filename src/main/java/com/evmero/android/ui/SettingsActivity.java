/*
 * Lists the preferences from XML and adds one push switch per DID the message manager knows. It
 * reloads the DIDs whenever the API key changes. The activity is its own DID listener: when DIDs
 * arrive, those not yet known by number are saved to the database and added to the manager's map,
 * and the switch list is rebuilt. The same rebuild runs when a push update completes.
 */
package com.evmero.android.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;

import com.evmero.android.R;
import com.evmero.android.app.MessageManager;
import com.evmero.android.model.DidRecord;

import sms.core.model.DidNumber;

/**
 * The API key, whose DIDs are loaded when it changes, a push switch per DID, and the vibrate
 * option.
 */
public class SettingsActivity extends PreferenceActivity implements MessageManager.DidsListener {

    MessageManager manager;
    DidListPreference didList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = MessageManager.getInstance(getApplicationContext());
        addPreferencesFromResource(R.xml.preferences);
        // The DID switches go into the preference group with key "dids".
        didList = (DidListPreference) findPreference("dids");
        findPreference("anveo_api_key").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object key) {
                // The new key is set before the DID listing is requested, so that request uses it.
                // Returning true lets the preference store the value.
                MessageManager.setApiKey((String) key);
                manager.api.listDids(SettingsActivity.this);
                return true;
            }
        });
        fillDids();
    }

    private void fillDids() {
        // Each rebuild starts empty, so a DID never gets two switches.
        didList.removeAll();
        for (final DidNumber did : manager.getDids()) {
            SwitchPreference push = new SwitchPreference(this);
            // Nothing is stored for the switch; its state always comes from the DID's own push
            // flag.
            push.setPersistent(false);
            push.setTitle(did.getNumber());
            push.setChecked(did.isPushEnabled());
            push.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object checked) {
                    // Hands the change to the manager with this activity as listener, whose
                    // onComplete rebuilds the list from the DIDs' current state.
                    manager.updatePushNotifications(did, (Boolean) checked, SettingsActivity.this, true);
                    return true;
                }
            });
            didList.addPreference(push);
        }
    }

    @Override
    public void onDidsLoaded(DidNumber[] dids) {
        // A null array still rebuilds the list. Null entries and numbers already in the manager's
        // map are skipped, so a repeated load saves no duplicates.
        if (dids != null) {
            for (DidNumber did : dids) {
                if (did != null && !manager.dids.containsKey(did.getNumber())) {
                    // the row id lets a later save update this row
                    ((DidRecord) did).id = (int) manager.database.saveDid(did);
                    manager.dids.put(did.getNumber(), did);
                }
            }
        }
        fillDids();
    }

    @Override
    public void onComplete() {
        fillDids();
    }
}
