/*
 * Shows one randomly chosen item of today's content as a title and text, with an optional image
 * background. The constructor inflates the template and keeps its two text views.
 * loadProverbFromDB must then be called to fill them. It queries content for the current day with
 * a fixed identifier, picks one entry at random, and looks up that entry's media to use an image
 * file as the background.
 */
package cn.privodor.happibox.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.Media;
import cn.brivotor.recollection.R;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class ProverbView extends RelativeLayout {
    private Context mContext;

    private RelativeLayout mProverbLayout;

    private TextView tTitle;

    private TextView tProverb;

    public ProverbView(Context context) {
        super(context);
        mContext = context;
        // Inflated with no parent and then added with FILL_PARENT parameters, so the template
        // fills this layout.
        mProverbLayout = (RelativeLayout) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.proverb_template, null);
        tTitle = (TextView) mProverbLayout.findViewById(R.id.title);
        tProverb = (TextView) mProverbLayout.findViewById(R.id.proverb);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
                        LayoutParams.FILL_PARENT);
        this.addView(mProverbLayout, layoutParams);
    }

    public boolean loadProverbFromDB() {
        List<Content> contentList = ContentDbAdapter.getInstance(mContext)
                .selectContentListByDay(Calendar.getInstance(),
                        new String[] { "1000n6xLT136b" });
        // With no content the whole view becomes INVISIBLE, which keeps its space, and false tells
        // the caller that nothing was loaded.
        if (contentList == null || contentList.size() < 1) {
            this.setVisibility(View.INVISIBLE);
            return false;
        }

        Random rand = new Random();
        // nextInt(size) returns 0 to size-1; with 4 entries any index from 0 to 3 can be chosen.
        int index = rand.nextInt(contentList.size());

        tTitle.setText(contentList.get(index).getTitleWithTime());
        tProverb.setText(contentList.get(index).getDescription());

        // Media is looked up by the chosen content's UUID, so the background belongs to the same
        // entry as the text.
        List<Media> mediaList = MediaDbAdapter.getInstance(mContext)
                .selectMediaListByContentUUID(
                        contentList.get(index).getContentUUID());
        // The first image whose file exists becomes the background, and the loop stops there. Missing
        // URIs or files are skipped; other media types are ignored.
        for (Media media : mediaList) {
            switch (media.getMediaType()) {
            case 1: // image media
                Uri mediaUri = media.getMediaUri();
                if (mediaUri == null)
                    continue;
                File mediaFile = new File(mediaUri.getPath());
                if (!mediaFile.exists())
                    continue;
                try {
                    mProverbLayout.setBackgroundDrawable(new BitmapDrawable(
                            mediaUri.getPath()));
                } catch (OutOfMemoryError err) {
                    // An image too large to decode leaves the background unchanged, but true is
                    // still returned because the text is already set.
                    err.printStackTrace();
                    return true;
                }
                return true;
            default:
                break;
            }
        }

        // Reached when no usable image exists. The text is still shown, so the load counts as
        // successful.
        return true;
    }
}
