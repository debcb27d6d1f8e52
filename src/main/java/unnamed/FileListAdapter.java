/*
 * Shows a list of files as rows with a fixed PDF icon, the file name, a readable size and the last
 * modified date. getView reuses recycled rows through a ViewHolder kept in the view's tag, so each
 * row looks up its child views only once. getFileSizeString turns byte counts into 1024-based
 * units.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenveza.pdfreader.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class FileListAdapter extends ArrayAdapter<File> {

    /**
     * The same list passed to the ArrayAdapter superclass. getView reads items from it by
     * position.
     */
    private ArrayList<File> files;
    private LayoutInflater inflater;

    private int layoutResId = R.layout.files_list_item;

    public FileListAdapter(Context context, ArrayList<File> files) {
        super(context, R.layout.files_list_item, files);
        this.files = files;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get holder
        View view = convertView;
        ViewHolder viewHolder;
        // A new row is inflated only when no recycled view is offered. Passing false as the last
        // argument lets the list add the row itself.
        if (view == null) {
            view = inflater.inflate(layoutResId, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.icon = view.findViewById(R.id.file_item_icon);
            viewHolder.title = view.findViewById(R.id.file_item_title);
            viewHolder.size = view.findViewById(R.id.file_item_size);
            viewHolder.modified = view.findViewById(R.id.file_item_modified);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Get item
        File file = files.get(position);

        // Get icon
        viewHolder.icon.setImageResource(R.drawable.pdf_icon);

        // Get title
        viewHolder.title.setText(file.getName());

        // Get size
        viewHolder.size.setText(getFileSizeString(file.length()));

        // Get modified date
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        // Formats the date as yyyy/MM/dd in the default locale. A missing file reports 0 from both
        // lastModified and length, so it shows the epoch date and "0 B".
        viewHolder.modified.setText(simpleFormat.format(new Date(file.lastModified())));
        return view;
    }

    static final class ViewHolder {
        ImageView icon;
        TextView title;
        TextView size;
        TextView modified;
    }

    private static String getFileSizeString(long size) {
        if (size < 0) {
            return "?";
        } else if (size == 0) {
            return "0 B";
        } else {
            String prefixes[] = new String[]{
                    "B",
                    "KB",
                    "MB",
                    "GB",
                    "TB",
            };

            // The unit index is the floor of log base 1024 of the size. For example, 1536 bytes
            // gives power 1, shown as 1.5 KB, and 1000 bytes gives power 0, shown as 1,000 B.
            int power = (int) (Math.log10(size) / Math.log10(1024));
            // The pattern groups thousands and keeps at most one decimal, so 1,234,567 bytes reads
            // 1.2 MB.
            return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, power)) +
                    " " +
                    prefixes[power];
        }
    }
}
