package dataprovider;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.syvovo.madcontactsads.WidgetContactAdapter;

import common.ReorderableAdapter;

/**
 * Headless fragment that keeps the contacts being edited across configuration changes.
 */
@SuppressWarnings("deprecation")
public class DataProviderFragment extends Fragment {

    private ReorderableAdapter dataSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Built on first use with the application context, since the data outlives the activity.
     */
    public ReorderableAdapter getDataSource() {
        if (dataSource == null)
            dataSource = new WidgetContactAdapter(requireContext().getApplicationContext());
        return dataSource;
    }
}
