package com.prilavan.details;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

import app.api.telemetry.records.BitG5Record;
import app.api.telemetry.records.BitRecord;
import app.api.telemetry.records.Record;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

import java.io.IOException;
import java.text.DateFormat;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings("all")
public class BitResultsFragment extends Fragment implements View.OnClickListener {

    private TableLayout     resultsTable;
    private TextView        noDataView;
    private MediaPlayer     mediaPlayer;
    private ImageButton     playButton;
    private List<Record>    results;
    private String          deviceId;
    private Toast           toast;

    /**
     * Stop audio playback and reset the play button
     *
     */
    private void stopPlayback() {
        // Safe to call repeatedly. stop() runs only while playing, release() always runs, and
        // nulling the field lets the next tap create a new player.
        try {
            if(mediaPlayer != null) {
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.release();
                mediaPlayer = null;
            }

            if(playButton != null) {
                playButton.setImageResource(android.R.drawable.ic_media_play);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public void onDestroy() {
        // A note still playing stops with the screen, and its player is released.
        stopPlayback();
        super.onDestroy();
    }

    /**
     * Add Bit results into table
     *
     */
    private void populateRows() {
        View _row;

        try{
            // Rows of an earlier update are removed first; the two header rows stay.
            resultsTable.removeViews(2, resultsTable.getChildCount() - 2);

            // A null or empty list adds no rows. Showing the no-data text is left to
            // updateResults.
            if(results != null && !results.isEmpty()) {
                // Timestamps show in GMT when the logger's time zone mode is 1, otherwise in the
                // device's default zone.
                TimeZone timeZone       = AppGlobals.getInstance().getLogger().getTimeType() == 1 ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault();
                DateFormat dateFormat   = DateFormat.getInstance();

                dateFormat.setTimeZone(timeZone);

                for(Record item : results) {
                    switch (item.getType()) {
                        case BIT_G5:    _row    = createG5Row((BitG5Record) item, dateFormat);    break;
                        // Every type other than BIT_G5 is cast to BitRecord. A record that is
                        // neither throws ClassCastException, the catch below logs it, and the
                        // remaining records get no row.
                        default:        _row    = createG4Row((BitRecord) item, dateFormat);      break;
                    }

                    resultsTable.addView(_row);
                }
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Create BIT line displaying G4 device results
     *
     * @param record             one BIT results
     * @param dateFormat         date format
     * @return                   row with BIT results
     */
    private View createG4Row(final BitRecord record, DateFormat dateFormat) {
        TableRow row    = null;

        try {
            final Context _context  = getActivity();
            TextView date           = new TextView(_context);
            ImageView sync          = new ImageView(_context);
            ImageView signal        = new ImageView(_context);
            ImageView intensity     = new ImageView(_context);
            ImageView sampleSize    = new ImageView(_context);
            ImageView isAwake       = new ImageView(_context);
            final ImageButton play  = new ImageButton(_context);

            date.setText(dateFormat.format(record.getDate()));
            date.setTextColor(Color.BLACK);
            date.setGravity(Gravity.CENTER);

            // intensity and sample size icons are prepared but not added to the row
            sync.setImageResource(record.noiseSyncOk ? R.mipmap.ic_v : R.mipmap.ic_x);
            signal.setImageResource(record.noiseSampleOk ? R.mipmap.ic_v : R.mipmap.ic_x);
            intensity.setImageResource(record.intensitySampleOk ? R.mipmap.ic_v : R.mipmap.ic_x);
            sampleSize.setImageResource(record.sampleSizeOk ? R.mipmap.ic_v : R.mipmap.ic_x);
            isAwake.setImageResource(record.awake ? R.mipmap.ic_v : R.mipmap.ic_x);

            play.setImageResource(android.R.drawable.ic_media_play);

            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Cancel any visible toast first so a new message replaces it rather than
                        // queueing behind it.
                        if(toast != null) {
                            toast.cancel();
                        }

                        if(record.fileUrl == null) {
                            // A record with no file URL gets a bottom-centred "no file" toast on a
                            // turquoise background instead of playback.
                            Drawable background = ContextCompat.getDrawable(_context, R.drawable.rectround_turquoise_with_stroke);

                            toast   = Toast.makeText(_context, R.string.no_file, Toast.LENGTH_LONG);

                            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
                            // Recent platforms give a text toast no view to style.
                            if(toast.getView() != null) {
                                toast.getView().setBackground(background);
                            }
                            toast.show();
                        }
                        else {
                            // One MediaPlayer is shared by every row. If a player already exists,
                            // a tap on any row's button stops and releases it and does not start
                            // this record, so only one file plays at a time.
                            if (mediaPlayer == null) {
                                mediaPlayer = new MediaPlayer();

                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(record.fileUrl);
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mediaPlayer.prepare();
                                mediaPlayer.start();

                                // On completion, stopPlayback releases the player and nulls it, so
                                // the next tap builds a fresh one.
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        stopPlayback();
                                    }
                                });

                                play.setImageResource(android.R.drawable.ic_media_pause);
                                // playButton is set only after start() returns. stopPlayback uses
                                // it to put the play icon back on the button that started
                                // playback.
                                playButton  = (ImageButton) view;
                            } else {
                                stopPlayback();
                            }
                        }
                    } catch (IOException e) {
                        // IOException from setDataSource or prepare is printed and the half-built
                        // player released, so the next tap starts afresh. The button icon stays
                        // unchanged.
                        e.printStackTrace();
                        stopPlayback();
                    }
                }
            });

            row =  new TableRow(_context);

            row.setVerticalGravity(Gravity.CENTER);
            row.addView(date);
            row.addView(sync);
            row.addView(signal);
            row.addView(isAwake);
            row.addView(play);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }

        // Returns null if building any view threw.
        return row;
    }

    /**
     * Create BIT line displaying G5 device results
     *
     * @param record             one BIT results
     * @param dateFormat         date format
     * @return                   row with BIT results
     */
    private View createG5Row(final BitG5Record record, DateFormat dateFormat) {
        TableRow row    = null;

        try {
            final Context _context  = getActivity();
            TextView date           = new TextView(_context);
            ImageView sync          = new ImageView(_context);
            ImageView signal        = new ImageView(_context);
            final ImageButton _play = new ImageButton(_context);

            date.setText(dateFormat.format(record.getDate()));
            date.setTextColor(Color.BLACK);
            date.setGravity(Gravity.CENTER);

            sync.setImageResource(record.swOk ? R.mipmap.ic_v : R.mipmap.ic_x);
            signal.setImageResource(record.hwOk ? R.mipmap.ic_v : R.mipmap.ic_x);
            _play.setImageResource(android.R.drawable.ic_media_play);

            _play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if(toast != null) {
                            toast.cancel();
                        }

                        if(record.fileUrl == null) {
                            Drawable background = ContextCompat.getDrawable(_context, R.drawable.rectround_turquoise_with_stroke);

                            toast   = Toast.makeText(_context, R.string.no_file, Toast.LENGTH_LONG);

                            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
                            // Recent platforms give a text toast no view to style.
                            if(toast.getView() != null) {
                                toast.getView().setBackground(background);
                            }
                            toast.show();
                        }
                        else {
                            // Unlike G4 rows, the file URL is logged before playback.
                            AppGlobals.log(record.fileUrl);
                            if (mediaPlayer == null) {
                                mediaPlayer = new MediaPlayer();

                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(record.fileUrl);
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mediaPlayer.prepare();
                                mediaPlayer.start();

                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        stopPlayback();
                                    }
                                });

                                _play.setImageResource(android.R.drawable.ic_media_pause);
                                playButton  = (ImageButton) view;
                            } else {
                                stopPlayback();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        stopPlayback();
                    }
                }
            });

            row =  new TableRow(_context);

            row.setVerticalGravity(Gravity.CENTER);
            row.addView(date);
            row.addView(sync);
            row.addView(signal);
            row.addView(_play);
            // Only G5 rows are clickable. A tap outside the play button passes the record to the
            // main controller's requestBit.
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppGlobals.getInstance().getActivity().requestBit(record);
                }
            });
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }

        return row;
    }

    /**
     * Add tooltip behavior
     *
     * @param view  view
     */
    private void bindTooltip(View view) {
        // All five header icons share this fragment's onClick, which picks the tooltip text by
        // view ID.
        view.setOnClickListener(this);
    }

    /**
     * Create a new instance of BitResultsFragment and pass device ID
     *
     * @param deviceId          device ID
     * @return                  instance of BitResultsFragment
     */
    public static BitResultsFragment newInstance(String deviceId) {
        BitResultsFragment _instance    = new BitResultsFragment();

        // deviceId is kept in the fragment arguments, so a fragment that the system recreates
        // has it too.
        Bundle _args    = new Bundle();

        _args.putString("deviceId", deviceId);
        _instance.setArguments(_args);

        return _instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View _dialog    = null;

        try {
            deviceId    = getArguments().getString("deviceId");
            _dialog     = inflater.inflate(R.layout.bit_results_dialog, container, false);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }

        return _dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            TableRow headerRow;

            resultsTable = view.findViewById(R.id.tableBitResults);
            noDataView   = view.findViewById(R.id.textViewBitResultsNoData);

            View _bitSync       = view.findViewById(R.id.imageViewBitHeaderSync);
            View _bitSignal     = view.findViewById(R.id.imageViewBitHeaderSignal);
            View _bitIntensity  = view.findViewById(R.id.imageViewBitHeaderIntensity);
            View _bitSampleSize = view.findViewById(R.id.imageViewBitHeaderSampleSize);
            View _bitIsAwake    = view.findViewById(R.id.imageViewBitHeaderAwake);

            bindTooltip(_bitSync);
            bindTooltip(_bitSignal);
            bindTooltip(_bitIntensity);
            bindTooltip(_bitSampleSize);
            bindTooltip(_bitIsAwake);

            // Picks the header by ID prefix: "000" shows the G5 header, anything else the G4
            // header.
            headerRow   = view.findViewById(deviceId.startsWith("000") ? R.id.bitResultDialogHeaderG5Device : R.id.bitResultDialogHeaderG4Device);
            headerRow.setVisibility(View.VISIBLE);

            // Fills the table, or shows the no-data text, from any results stored before the view
            // existed.
            if(results != null) {
                updateResults(deviceId, results);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Update all device results
     *
     * @param deviceId  update data for device by ID
     * @param results   list of results for a device by ID
     */
    @SuppressWarnings("all")
    public void updateResults(String deviceId, List<Record> results) {
        this.results    = results;

        // Before the view exists the results are only kept; onViewCreated shows them.
        if(noDataView != null) {
            populateRows();

            noDataView.setVisibility(this.results == null || this.results.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int messageId   = 0;

            // Views that are not one of the five header icons leave messageId at 0, so no toast
            // appears.
            switch (view.getId()) {
                case R.id.imageViewBitHeaderSync: {     messageId   = R.string.bit_tooltip_sync;                 break; }
                case R.id.imageViewBitHeaderSignal: {   messageId   = R.string.bit_tooltip_signal;               break; }
                case R.id.imageViewBitHeaderIntensity: {messageId   = R.string.bit_tooltip_intensity;            break; }
                case R.id.imageViewBitHeaderSampleSize: {messageId  = R.string.bit_tooltip_sample_size;          break; }
                case R.id.imageViewBitHeaderAwake: {    messageId   = R.string.bit_tooltip_is_awake;             break; }
            }

            if(messageId != 0) {
                if(toast != null) {
                    toast.cancel();
                }

                Drawable background = ContextCompat.getDrawable(getActivity(), R.drawable.rectround_orange_with_stroke);

                toast   = Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG);

                // Tooltips appear at the top on an orange background, apart from the
                // bottom-centred "no file" toast.
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                if(toast.getView() != null) {
                    toast.getView().setBackground(background);
                }
                toast.show();
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }
}
