/*
 * Shows a grid of the device's images or videos from MediaStore, lets the user toggle any number
 * of them, and returns the chosen content URIs to the caller as an activity result. The launching
 * intent's source extra fixes the mode once in onCreate, and every later query, label and
 * placeholder reads it through isVideoMode. The query runs on a single background thread and hands
 * its rows to the main thread. mediaItems and selectedKeys are read and changed only on the main
 * thread, so the adapter and the selection read the same list. Thumbnails load on a separate
 * two-thread pool and are cached by entry key.
 */
package com.renbenia.kaoqin;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaPickerActivity extends AppCompatActivity {
    /**
     * Intent extra naming the picker mode; "video" in any case, with or without surrounding
     * spaces, selects videos, and anything else, including no extra, selects images.
     */
    public static final String EXTRA_SOURCE = "extra_source";

    private static final String SOURCE_ALBUM = "album";
    private static final String SOURCE_VIDEO = "video";

    /**
     * Rows of the last finished query in grid order, newest added first; replaced as a whole on
     * the main thread and backing the adapter.
     */
    private final ArrayList<MediaEntry> mediaItems = new ArrayList<>();
    /**
     * Keys of the toggled entries, each held at most once; the result is ordered by mediaItems,
     * not by the order keys were added here.
     */
    private final LinkedHashSet<String> selectedKeys = new LinkedHashSet<>();
    /**
     * LruCache counts each entry as one by default, so this keeps up to 96 thumbnails and evicts
     * the least recently used beyond that.
     */
    private final LruCache<String, Bitmap> thumbnailCache = new LruCache<>(96);
    private final ExecutorService queryExecutor = Executors.newSingleThreadExecutor();
    /**
     * Two worker threads decode thumbnails in parallel; queued jobs are dropped by shutdownNow in
     * onDestroy.
     */
    private final ExecutorService thumbnailExecutor = Executors.newFixedThreadPool(2);

    private GridView gridView;
    private View loadingView;
    private TextView emptyView;
    private TextView titleView;
    private TextView doneView;
    private MediaAdapter adapter;
    /**
     * Set once in onCreate from the intent; album mode until then.
     */
    private String source = SOURCE_ALBUM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);
        source = normalizeSource(getIntent() == null ? null : getIntent().getStringExtra(EXTRA_SOURCE));
        gridView = findViewById(R.id.media_picker_grid);
        loadingView = findViewById(R.id.media_picker_loading);
        emptyView = findViewById(R.id.media_picker_empty);
        titleView = findViewById(R.id.media_picker_title);
        doneView = findViewById(R.id.media_picker_done);
        titleView.setText(isVideoMode() ? R.string.picker_title_video : R.string.picker_title_image);
        emptyView.setText(isVideoMode() ? R.string.picker_empty_video : R.string.picker_empty_image);
        findViewById(R.id.media_picker_back).setOnClickListener(view -> finish());
        doneView.setOnClickListener(view -> finishSelection());
        adapter = new MediaAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> toggleSelection(position));
        updateDoneButton();
        loadMediaItems();
    }

    /**
     * Reads id, display name, MIME type and size for every item in the chosen collection, newest
     * added first, and builds each item's content URI by appending its id. It then publishes the
     * list on the main thread, hides the loading view and shows the empty view if nothing came
     * back.
     */
    private void loadMediaItems() {
        queryExecutor.execute(() -> {
            ArrayList<MediaEntry> entries = new ArrayList<>();
            ContentResolver resolver = getContentResolver();
            Uri collectionUri = isVideoMode()
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[] {
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.SIZE
            };
            String sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC";
            Cursor cursor = null;
            try {
                cursor = resolver.query(collectionUri, projection, null, null, sortOrder);
                if (cursor != null) {
                    int idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                    int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                    int mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
                    int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(idColumn);
                        // Null columns become an empty string or zero, so a row with missing
                        // metadata still appears.
                        String name = cursor.isNull(nameColumn) ? "" : cursor.getString(nameColumn);
                        String mimeType = cursor.isNull(mimeColumn) ? "" : cursor.getString(mimeColumn);
                        long size = cursor.isNull(sizeColumn) ? 0L : cursor.getLong(sizeColumn);
                        Uri uri = ContentUris.withAppendedId(collectionUri, id);
                        // The key is the row id as text, e.g. id 42 gives key "42"; both selection
                        // and the thumbnail cache use it.
                        entries.add(new MediaEntry(String.valueOf(id), id, uri, name, mimeType, size, isVideoMode()));
                    }
                }
            } catch (Exception ignored) {
                // Any failure, such as a missing column or a denied read, drops rows already read,
                // so the grid shows the empty state rather than a partial list.
                entries.clear();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The list is built in a local copy and swapped in here, so the adapter never sees it
            // half filled.
            runOnUiThread(() -> {
                mediaItems.clear();
                mediaItems.addAll(entries);
                adapter.notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(mediaItems.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    /**
     * Out-of-range positions are ignored. A tap adds the entry's key if it is absent and removes
     * it otherwise. The whole grid is then redrawn so that cell's badge changes, and the Done
     * button's label and state are refreshed.
     */
    private void toggleSelection(int position) {
        if (position < 0 || position >= mediaItems.size()) {
            return;
        }
        MediaEntry entry = mediaItems.get(position);
        if (selectedKeys.contains(entry.key)) {
            selectedKeys.remove(entry.key);
        } else {
            selectedKeys.add(entry.key);
        }
        adapter.notifyDataSetChanged();
        updateDoneButton();
    }

    /**
     * With zero picks the button is disabled and shows the plain label; with 3 picks it is enabled
     * and the count label is formatted with 3.
     */
    private void updateDoneButton() {
        int count = selectedKeys.size();
        doneView.setEnabled(count > 0);
        doneView.setBackgroundResource(count > 0
                ? R.drawable.bg_picker_action_enabled
                : R.drawable.bg_picker_action_disabled);
        doneView.setText(count > 0
                ? getString(R.string.picker_done_count, count)
                : getString(R.string.picker_done));
    }

    /**
     * Walks mediaItems rather than selectedKeys, so results come out in grid order: picking the
     * cells at positions 5 then 2 returns position 2 first. The first match becomes the intent's
     * data URI and starts the ClipData, and later matches are appended to it. A caller reading
     * only the data therefore gets the first item in grid order.
     */
    private void finishSelection() {
        if (selectedKeys.isEmpty()) {
            showToast(getString(R.string.picker_no_selection));
            return;
        }
        Uri firstUri = null;
        ClipData clipData = null;
        for (MediaEntry entry : mediaItems) {
            if (!selectedKeys.contains(entry.key)) {
                continue;
            }
            if (firstUri == null) {
                firstUri = entry.uri;
                clipData = new ClipData(
                        new ClipDescription("selected_media", new String[]{"*/*"}),
                        new ClipData.Item(entry.uri)
                );
            } else if (clipData != null) {
                clipData.addItem(new ClipData.Item(entry.uri));
            }
        }
        // Reached only when no selected key matches a loaded entry.
        if (firstUri == null) {
            showToast(getString(R.string.picker_no_selection));
            return;
        }
        Intent result = new Intent();
        result.setData(firstUri);
        result.setClipData(clipData);
        // Lets the receiver read the returned content URIs through this grant.
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, result);
        finish();
    }

    private boolean isVideoMode() {
        return SOURCE_VIDEO.equals(source);
    }

    /**
     * Example: " Video " trims and lowercases to "video" and picks video mode; null or "photos"
     * falls back to album.
     */
    private String normalizeSource(String raw) {
        String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (SOURCE_VIDEO.equals(normalized)) {
            return SOURCE_VIDEO;
        }
        return SOURCE_ALBUM;
    }

    /**
     * Returns a bitmap or null and never throws. From Android 10 the resolver's loadThumbnail is
     * asked for about 360 by 360 pixels. Older versions look up the per-type MediaStore thumbnail
     * at MINI_KIND by row id.
     */
    private Bitmap loadThumbnailBitmap(MediaEntry entry) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return getContentResolver().loadThumbnail(entry.uri, new Size(360, 360), null);
            }
            if (entry.isVideo) {
                return MediaStore.Video.Thumbnails.getThumbnail(
                        getContentResolver(),
                        entry.id,
                        MediaStore.Video.Thumbnails.MINI_KIND,
                        null
                );
            }
            return MediaStore.Images.Thumbnails.getThumbnail(
                    getContentResolver(),
                    entry.id,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    null
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Runs on the main thread. A cached bitmap is shown at once, cropped to fill. Otherwise a
     * tinted, centred placeholder icon is shown while a background job decodes and caches the
     * thumbnail, then posts it back. The view's tag is set to the entry key first, so the posted
     * result can tell whether the same view now shows another entry.
     */
    private void bindThumbnail(ImageView imageView, MediaEntry entry) {
        final String key = entry.key;
        imageView.setTag(key);
        Bitmap cached = thumbnailCache.get(key);
        if (cached != null) {
            imageView.setColorFilter(null);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(entry.isVideo ? android.R.drawable.ic_media_play : android.R.drawable.ic_menu_gallery);
        imageView.setColorFilter(ContextCompat.getColor(this, R.color.brand_text_secondary));
        thumbnailExecutor.execute(() -> {
            Bitmap thumbnail = loadThumbnailBitmap(entry);
            // Failures are not cached, so a later bind of the same entry tries again.
            if (thumbnail != null) {
                thumbnailCache.put(key, thumbnail);
            }
            runOnUiThread(() -> {
                // The view may have been recycled for another entry meanwhile.
                if (!TextUtils.equals(String.valueOf(imageView.getTag()), key)) {
                    return;
                }
                // Puts the placeholder back when decoding failed, since nothing else would replace
                // it.
                if (thumbnail == null) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setColorFilter(ContextCompat.getColor(this, R.color.brand_text_secondary));
                    imageView.setImageResource(entry.isVideo ? android.R.drawable.ic_media_play : android.R.drawable.ic_menu_gallery);
                    return;
                }
                // The placeholder's tint must be removed or it would colour the photo.
                imageView.setColorFilter(null);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(thumbnail);
            });
        });
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued queries and thumbnail jobs and interrupts running ones without
        // waiting for them.
        queryExecutor.shutdownNow();
        thumbnailExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Immutable snapshot of one MediaStore row; isVideo records the mode the row was queried in,
     * not its MIME type.
     */
    private static final class MediaEntry {
        final String key;
        final long id;
        final Uri uri;
        final String name;
        final String mimeType;
        final long size;
        final boolean isVideo;

        MediaEntry(String key, long id, Uri uri, String name, String mimeType, long size, boolean isVideo) {
            this.key = key;
            this.id = id;
            this.uri = uri;
            this.name = name;
            this.mimeType = mimeType;
            this.size = size;
            this.isVideo = isVideo;
        }
    }

    /**
     * Holds a cell's child views so a recycled cell needs no new lookups. It is stored as the item
     * view's tag, while the thumbnail view's own tag carries the entry key.
     */
    private static final class ViewHolder {
        final ImageView thumbnailView;
        final TextView typeChipView;
        final TextView badgeView;

        ViewHolder(View root) {
            thumbnailView = root.findViewById(R.id.media_picker_thumb);
            typeChipView = root.findViewById(R.id.media_picker_type_chip);
            badgeView = root.findViewById(R.id.media_picker_badge);
        }
    }

    private final class MediaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mediaItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mediaItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The MediaStore row id doubles as the item id.
            return mediaItems.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View itemView = convertView;
            if (itemView == null) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_picker, parent, false);
                holder = new ViewHolder(itemView);
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) itemView.getTag();
            }
            MediaEntry entry = mediaItems.get(position);
            bindThumbnail(holder.thumbnailView, entry);
            holder.typeChipView.setVisibility(entry.isVideo ? View.VISIBLE : View.GONE);
            boolean selected = selectedKeys.contains(entry.key);
            holder.badgeView.setBackgroundResource(selected
                    ? R.drawable.bg_picker_badge_active
                    : R.drawable.bg_picker_badge);
            holder.badgeView.setText(selected ? "已选" : "");
            return itemView;
        }
    }
}
