/*
 * Lists ringtone names fetched from the server and lets the user play or download each one.
 * onCreateView builds the views and calls checkinternet, which fills the shared Global.ringtones
 * list through loaddata only when that list is empty; it also asks for storage permission, and
 * NewAdapter renders the list by position. Tapping a row stores its name in the static song before
 * opening PlayerScreen, which reads it in onCreate. A row's download button stores the name in the
 * static path, enqueues a DownloadManager request and records its id in list. The onComplete
 * receiver, registered in onCreateView and unregistered in onDestroy, removes finished ids and
 * posts a notification once list is empty.
 */
package com.talrano.tamil.ringtones;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Ringtones extends Fragment {


    LinearLayoutManager linearLayoutManager;
    NewAdapter adapter;

    TextView load1, load2, load3;
    ListView recycler;
    ImageView img_net;

    View rowView,no_net,end;
    ProgressBar progress,progressBar;

    LinearLayout progress_linear, linear_data, no_internet;

    Button retry;
    int total1;

    int next = 0;
    String month_name;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    int MY_PERMISSIONS_REQUEST_STORAGE = 1;
    /**
     * song is read by PlayerScreen.onCreate; path is the most recently tapped download name, used
     * for the URL, destination, title and completion notification.
     */
    static String song,path;

    DownloadManager downloadManager;
    private long refid;
    /**
     * Ids of queued downloads that the completion receiver is still waiting for.
     */
    ArrayList<Long> list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_this_mnth, container, false);
        progress_linear = (LinearLayout) view.findViewById(R.id.progress_linear);
        linear_data = (LinearLayout) view.findViewById(R.id.linear_data);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        no_internet = (LinearLayout) view.findViewById(R.id.no_internet);

        retry = (Button) view.findViewById(R.id.btn_retry);

        adapter = new NewAdapter();
        recycler = (ListView) view.findViewById(R.id.recycler);
        recycler.setAdapter(adapter);

        rowView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progressbar,null, false);
        progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar1);
        load1 = (TextView) rowView.findViewById(R.id.load);

        no_net = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.no_internet_layout,null, false);
        img_net = (ImageView) no_net.findViewById(R.id.img_net);
        load2 = (TextView) no_net.findViewById(R.id.load);

        end = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.end,null, false);
        load3 = (TextView) end.findViewById(R.id.load);

        // The list is loaded before storage permission is asked for, because the permission only
        // gates downloads, not browsing.
        checkinternet();
        checkpermission();

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry reruns the same check; a failed load has already cleared the list, so
                // loading starts from nothing.
                checkinternet();
            }
        });

        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        getActivity().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        recycler.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes Global.ringtones directly, as getItemId does, so the row
                // and the list entry match only while the list is unchanged since rendering.
                song = Global.ringtones.get(position).getName();
                Intent i = new Intent(getActivity(),PlayerScreen.class);
                // song must be set before startActivity because PlayerScreen copies it in its
                // onCreate.
                startActivity(i);
            }
        });

        return view;
    }

    public class NewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows the shared list, so appending entries and setting the adapter
            // again is enough to show them.
            return Global.ringtones.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the model; callers look the entry up in
            // Global.ringtones.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = new ViewHolder();
            View rowView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_songs, parent, false);
            rowView.setTag(viewHolder);

            viewHolder.name = (TextView) rowView.findViewById(R.id.name);
            viewHolder.download_btn = (Button) rowView.findViewById(R.id.download_btn);

            viewHolder.name.setText(Global.ringtones.get(position).getName());

            viewHolder.download_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is a single shared field, so the completion notification carries the
                    // name from the most recent tap.
                    path = Global.ringtones.get(position).getName();

                    // Asks for permission if it is missing. The request is asynchronous, so on a
                    // first tap the check below still sees the old, denied state.
                    checkpermission();
                    // Nothing is queued into public storage until the permission is granted; the
                    // answer's toast tells the user to tap again.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // Clearing first leaves only this tap's id in the list, so the receiver's
                    // empty-list test waits on this download alone.
                    list.clear();
                    Toast.makeText(getActivity(), "Downloading", Toast.LENGTH_SHORT).show();

                    Uri Download_Uri = Uri.parse(Global.url + path);
                    DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                    // Allows downloading over Wi-Fi or mobile data, but not while roaming.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                    request.setAllowedOverRoaming(false);
                    request.setTitle(path);
                    request.setVisibleInDownloadsUi(true);
                    // Example: a name "a.mp3" is fetched from Global.url + "a.mp3" and saved under
                    // the public Downloads directory as Ringtones/a.mp3, listed in the Downloads
                    // UI with that title.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/Ringtones/" + path);

                    // enqueue returns the id that the completion broadcast later carries in
                    // EXTRA_DOWNLOAD_ID.
                    refid = downloadManager.enqueue(request);

                    list.add(refid);

                }

            });
            return rowView;
        }
    }

    public class ViewHolder {
        Button download_btn;
        TextView name;
    }

    public void checkpermission() {

        // Runs on load and on every download tap, and does nothing when the permission is already
        // granted.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, it is shown before the permission is asked for again.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(getActivity(), "external storage permission is needed to download ringtones", Toast.LENGTH_LONG).show();
            }
            // The fragment's own requestPermissions routes the answer to
            // onRequestPermissionsResult below, with this request code.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_STORAGE) {
            // An empty grantResults, as when the request is cancelled, falls through to the denied
            // branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "external storage permission granted", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getActivity(), "external storage permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void checkinternet() {

        // When offline, only the Retry panel shows and the list is left as it is.
        if (Global.isNetworkavailable(getActivity())) {
            progress_linear.setVisibility(View.VISIBLE);
            no_internet.setVisibility(View.GONE);
            // Entries kept from an earlier load are shown without fetching again. loaddata
            // appends, so reloading a filled list would duplicate every name.
            if (Global.ringtones.size() > 0) {
                progress_linear.setVisibility(View.GONE);
                no_internet.setVisibility(View.GONE);
            } else
                loaddata();
        } else {
            no_internet.setVisibility(View.VISIBLE);
            progress_linear.setVisibility(View.GONE);
        }
    }

    public void loaddata() {
        XMLParser parser = new XMLParser();
        try {
            // Each name element anywhere in the returned XML becomes one entry, in document order;
            // for example, three name elements give entries 0, 1 and 2.
            String xml = parser.getXmlFromUrl(Global.url+"html2xmlconverter.php");

            Document doc = parser.getDomElement(xml);
            NodeList nl = doc.getElementsByTagName("name");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String name = e.getTextContent();

                Model_ringtones modelr = new Model_ringtones();
                modelr.setName(name);
                Global.ringtones.add(modelr);
                // get(i) is the entry just added only because checkinternet calls this method on
                // an empty list.
                Log.i("***","****"+Global.ringtones.get(i).getName());
            }
            // On any exception these lines are skipped; the catch drops any entries already added
            // and shows the Retry panel instead.
            recycler.setAdapter(adapter);
            progress_linear.setVisibility(View.GONE);
            no_internet.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
            // Clearing restores the empty-list condition that checkinternet relies on, so a later
            // Retry loads everything from scratch.
            Global.ringtones.clear();
            no_internet.setVisibility(View.VISIBLE);
            progress_linear.setVisibility(View.GONE);
        }

    }

    // Shows a notification once every queued download has finished
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // The value is -1 if the extra is missing; that id is never in list, so the remove
            // below leaves list unchanged.
            long refid = (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            Log.e("IN", "" + refid);

            // refid is a long, so it is boxed to Long and this calls remove(Object), removing the
            // id by value rather than by index.
            list.remove(refid);
            if (list.isEmpty()) {
                Log.e("INSIDE", "" + refid);

                NotificationCompat.Builder mBuilder1 = new NotificationCompat.Builder(getActivity())
                        .setSmallIcon(R.mipmap.app_icon)
                        .setContentTitle(path)
                        .setContentText("Download completed");

                NotificationManager notificationManager1 = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification id is fixed, so each new completion notice replaces the
                // previous one.
                notificationManager1.notify(455, mBuilder1.build());
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreateView; without this the receiver would stay
        // registered after the fragment is gone.
        getActivity().unregisterReceiver(onComplete);
    }

}
