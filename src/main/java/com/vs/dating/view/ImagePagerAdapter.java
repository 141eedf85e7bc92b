package com.vs.dating.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.vs.dating.R;

/**
 * One page a picture URL, shown through BaseActivity.displayImage.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private String[] images;
    private LayoutInflater inflater;

    public ImagePagerAdapter(Context context, String[] images) {
        this.images = images;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
        ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.loading);
        BaseActivity.displayImage(images[position], imageView, progressBar);
        container.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
