/*
 * Shows one promo entry picked at random from AppPromoHelper's list, with its title and open
 * button in the entry's colour. The open button acts on the entry's type and then closes the popup
 * in the same way as the close button. Closing first saves the don't-show preference when the box
 * is ticked. It then asks the host activity, cast to BasePopUpActivity, to close the popup.
 */
package com.beldario.appid910.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.activities.BasePopUpActivity;
import com.beldario.appid910.activities.PreferenceKeys;
import com.beldario.appid910.ads.AppPromoHelper;
import com.beldario.appid910.helper.AllInOne;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.start.PopUpItem;

import java.util.ArrayList;
import java.util.Random;

/**
 * The promo popup over the map: one of the house promo entries, with a button that opens it, a
 * close button and a "don't show again" box. The host is the map screen (BasePopUpActivity).
 */
public class SinglePopUpFragment extends Fragment implements View.OnClickListener {

    private CheckBox dontShowBox;
    private PopUpItem item;

    public SinglePopUpFragment() {
        // Required empty public constructor
    }

    public static SinglePopUpFragment newInstance(int titleColor) {
        SinglePopUpFragment fragment = new SinglePopUpFragment();
        Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.single_pop_up_fragment, container, false);

        ArrayList<PopUpItem> items = new AppPromoHelper().getPromoItems(getContext());
        // Requires at least one promo item, since nextInt(0) throws. A new pick is made each time
        // the view is created, so a recreated popup can show another entry.
        item = items.get(new Random().nextInt(items.size()));

        ImageView icon = rootView.findViewById(R.id.single_pop_up_icon);
        // An iconRes of 0 leaves the icon set in the layout.
        if (item.iconRes != 0) {
            icon.setImageResource(item.iconRes);
        }
        TextView title = rootView.findViewById(R.id.single_pop_up_title);
        title.setText(item.title);
        title.setTextColor(item.color);
        TextView subtitle = rootView.findViewById(R.id.single_pop_up_subtitle);
        subtitle.setText(item.subtitle);

        Button open = rootView.findViewById(R.id.single_pop_up_open);
        open.setBackgroundColor(item.color);
        open.setOnClickListener(this);
        ImageButton close = rootView.findViewById(R.id.single_pop_up_close);
        close.setOnClickListener(this);
        dontShowBox = rootView.findViewById(R.id.single_pop_up_dont_show);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.single_pop_up_open) {
            AppPromoHelper promoHelper = new AppPromoHelper();
            // Type 0 opens the package's store page, type 5 the in-app store of offline maps.
            if (item.type == 0) {
                promoHelper.openInStore(getContext(), item.link);
            } else if (item.type == 5) {
                AllInOne.openInAppStore("popup");
            } else {
                // Every other type opens the entry's link through the promo helper.
                promoHelper.openLink(getContext(), item.link);
            }
            // Every open action also closes the popup.
            close();
        } else if (v.getId() == R.id.single_pop_up_close) {
            close();
        }
    }

    private void close() {
        // Saved before the host closes the popup, and only when the box is ticked; an unticked box
        // leaves any earlier choice as it was.
        if (dontShowBox.isChecked()) {
            new MyPreferencesManager(getContext())
                    .saveBooleanPreferences(PreferenceKeys.POP_UP_DONT_SHOW_KEY, true);
        }
        ((BasePopUpActivity) getActivity()).closePopUp(true);
    }
}
