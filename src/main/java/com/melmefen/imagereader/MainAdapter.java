package com.melmefen.imagereader;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.View;

import com.melmefen.imagereader.client.carousel.CarouselItemClickActionListener;
import com.melmefen.imagereader.client.carousel.CarouselPostsFragment;
import com.melmefen.imagereader.client.components.FragmentStateMultiPagerAdapter;
import com.melmefen.imagereader.client.components.MultiViewPager;
import com.melmefen.imagereader.client.gallery.GalleryAnswerFragment;
import com.melmefen.imagereader.client.gallery.GalleryAudioFragment;
import com.melmefen.imagereader.client.gallery.GalleryChatFragment;
import com.melmefen.imagereader.client.gallery.GalleryLinkFragment;
import com.melmefen.imagereader.client.gallery.GalleryPhotoFragment;
import com.melmefen.imagereader.client.gallery.GalleryQuoteFragment;
import com.melmefen.imagereader.client.gallery.GalleryTextFragment;
import com.melmefen.imagereader.client.gallery.GalleryVideoFragment;
import com.melmefen.imagereader.client.landing.LandingPageFragment;
import com.melmefen.imagereader.content.impl.TumblrBlog;
import com.melmefen.imagereader.content.impl.TumblrPost;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Adapts both the landing page, carousel and gallery into one pager adapter.
 */
public class MainAdapter extends FragmentStateMultiPagerAdapter {
    /**
     * The landing page and the carousel share row 0, so the landing page is that row's first
     * child. The gallery is row 1.
     */
    static final int LANDING_ROW = 0;
    static final int CAROUSEL_ROW = 0;
    static final int GALLERY_ROW = 1;
    static final int LANDING_INDEX = 0;
    static final int CAROUSEL_START_INDEX = LANDING_INDEX +1;

    private TumblrBlog blog;
    private List<TumblrPost> posts;

    private int sizeCarousel = 0;
    private int sizeGallery = 0;
    private int width;
    private int height;

    CarouselItemClickActionListener carouselActionListener;

    private static final String TAG = "MainAdapter";
    private static final boolean DEBUG = false;

    /**
     * Indexed by post. Each value is the post's first carousel or gallery position, and -1 means
     * not computed yet.
     */
    int[] positionsInCarousel;
    int[] positionsInGallery;

    /**
     * Soft references let cached fragments and detectors be reclaimed. Readers must expect null
     * and drop cleared entries.
     */
    private SparseArray<SoftReference<Fragment>> visibleFrags;
    private SparseArray<SoftReference<GestureDetector>> visibleGestureDetectors;

    public int getSizeCarousel() { return sizeCarousel; }
    public int getSizeGallery() { return  sizeGallery; };

    /**
     * Sets the carousel pager actions listener.
     * @param carActionListener
     */
    public void setCarouselActionListener(CarouselItemClickActionListener carActionListener){
        this.carouselActionListener = carActionListener;
    }

    /**
     * Sets the gesture detector for the fragment at the corresponding index.
     * @param index
     * @param detector
     */
    public void setFragmentGestureDetector(int index, GestureDetector detector){
        if (visibleGestureDetectors == null){
            visibleGestureDetectors = new SparseArray<SoftReference<GestureDetector>>();
        }

        visibleGestureDetectors.put(index, new SoftReference<GestureDetector>(detector));
    }

    /**
     * Gets the GestureDetector of the fragment at the specified index.
     * @param index
     * @return GestureDetector associated to the fragment at the specified index. Null of none.
     */
    public GestureDetector getFragmentGestureDetector(int index){
        GestureDetector gestureDetector = null;

        if (visibleGestureDetectors != null){
            SoftReference<GestureDetector> gestureDetectorRef = visibleGestureDetectors.get(index);

            if (gestureDetectorRef != null){
                // A detector is returned only while its fragment is still tracked. Otherwise the
                // stale entry is dropped.
                Fragment f = getFragmentAt(index);
                if (f == null){
                    visibleGestureDetectors.remove(index);
                }
                else{
                    gestureDetector = gestureDetectorRef.get();

                    if (gestureDetector == null){
                        visibleGestureDetectors.remove(index);
                    }
                }
            }
        }

        return gestureDetector;
    }

    /**
     * Called on view resize to update stored values needed at fragment construction time.
     * @param width
     * @param height
     */
    public void onResize(int width, int height){
        // These sizes affect only fragments created after this call. Existing pages keep their old
        // values.
        this.width = width;
        this.height = height;
    }

    public MainAdapter(FragmentManager fm) {
        super(fm);
    }

    final int getIndexForCarouselPosition(int carPos){
        return carPos + CAROUSEL_START_INDEX;
    }

    final int getCarouselPositionForIndex(int pos){
        return pos - CAROUSEL_START_INDEX;
    }

    /**
     * The gallery starts after the landing page and all carousel pages. For example, 3 carousel
     * pages give 4.
     */
    final int getGalleryStartIndex() {
        return CAROUSEL_START_INDEX + sizeCarousel;
    }

    final int getIndexForGalleryPosition(int galPos){
        return galPos + CAROUSEL_START_INDEX + sizeCarousel;
    }

    final int getGalleryPositionForIndex(int pos){
        return pos - CAROUSEL_START_INDEX - sizeCarousel;
    }

    //Find at what position in the carousel an image can be found for each post
    private final void initPositionsInCarousel(){
        // Post p goes to carousel page p / 4, so posts 0-3 give 0 and posts 4-7 give 1. The array
        // must already be sized to the post count.
        int carouselPost = -1;
        int i = 0;

        int postsCount = positionsInCarousel.length;
        for (int p = 0; p < postsCount; p++){
            carouselPost += i % 4 == 0 ? 1 : 0;
            positionsInCarousel[p] = carouselPost;
            i++;
        }
    }

    //Find at what position in the gallery an image can be found for each post
    private final void initPositionsInGallery(){
        // Each post's first gallery page follows the previous post's pages. For example, posts
        // [photo with 3 photos, text, photo with 2 photos] give [0, 3, 4].
        int galleryPost =-1;

        int postsCount = positionsInGallery.length;
        for (int p = 0; p < postsCount; p++){
            galleryPost ++;

            positionsInGallery[p] = galleryPost;

            TumblrPost post = posts.get(p);
            if (post.getType().equals("photo")){
                galleryPost += posts.get(p).getPhotos().size() - 1;
            }
        }
    }

    //Get the index of the post for the index of a page
    final int getPostIndexByFragmentIndex(int pageIndex){
        // Finds the first post whose start position is at or past the target. If it starts exactly
        // there, that post is the answer; otherwise the page belongs to the previous post. Returns
        // -1 for no posts or for the landing index.
        int postPos = -1;

        if (posts == null || posts.size() == 0){
            return -1;
        }

        if (isInCarousel(pageIndex)){
            int carPos = getCarouselPositionForIndex(pageIndex);

            if (positionsInCarousel == null || positionsInCarousel.length != posts.size() || positionsInCarousel.length <= 0 || positionsInCarousel[0] <= -1){
                initPositionsInCarousel();
            }


            int p, curPost;
            int postsCount = positionsInCarousel.length;

            for (p = 0; p < postsCount; p++) {
                curPost = positionsInCarousel[p];

                if (p==0){
                    if (curPost >= carPos)
                        return p;
                }
                else{
                    if (curPost >= carPos){

                        if (curPost == carPos)
                            return p;
                        else
                            return p-1;
                    }
                }
            }
        }
        else if (isInGallery(pageIndex)){
            int galPos = getGalleryPositionForIndex(pageIndex);

            if (positionsInGallery == null || positionsInGallery.length != posts.size() || positionsInGallery.length <= 0 || positionsInGallery[0] <= -1){
                initPositionsInGallery();
            }

            int p, curPost;
            int postsCount = positionsInGallery.length;

            for (p = 0; p < postsCount; p++){
                curPost = positionsInGallery[p];

                if (p==0){
                    if (curPost >= galPos){
                        postPos = p;
                        break;
                    }
                }
                else if (curPost >= galPos){
                    if (curPost == galPos){
                        postPos = p;
                        break;
                    }
                    else{
                        postPos = p-1;
                        break;
                    }
                }
            }
            // With gallery starts [0, 3, 4], galPos 5 matches no entry, so it falls here and gives
            // post 2.
            if (postPos == -1){
                //past the first page of the last post: a later photo of the last post
                postPos = postsCount - 1;
            }
        }

        return postPos;
    }

    //Get the fragment index in the carousel for the index for a post
    final int getCarouselFragmentPositionForPostIndex(int postIndex){

        int fragPos = -1;

        if (this.posts == null){
            return -1;
        }

        // Fills the table lazily, using -1 as the not-yet-computed marker.
        if (positionsInCarousel == null){
            //initialize positions in carousel
            //each value in the positions array indicates which element in the pager the image was put with this index
            int postsCount = posts.size();
            positionsInCarousel = new int[postsCount];

            for (int p = 0; p < postsCount; p++){
                positionsInCarousel[p] = -1;
            }
        }

        if (positionsInCarousel.length != posts.size() || positionsInCarousel.length <= postIndex || positionsInCarousel[postIndex] == -1){
            //position has not been calculated yet

            initPositionsInCarousel();
            // Post p sits on carousel page p / 4, offset past the landing page.
            fragPos = this.getIndexForCarouselPosition(positionsInCarousel[postIndex]);
        }
        else{
            fragPos = this.getIndexForCarouselPosition(positionsInCarousel[postIndex]);
        }

        return fragPos;
    }

    //Get the fragment index in the gallery for the index for a post
    final int getGalleryFragmentPositionForPostIndex(int postIndex){

        int fragPos = -1;

        if (this.posts == null){
            return -1;
        }

        if (positionsInGallery == null){
            //initialize positions in gallery
            //each value in the positions array indicates which element in the pager the image was put with this index
            int postsCount = posts.size();
            positionsInGallery = new int[postsCount];

            for (int p = 0; p < postsCount; p++){
                positionsInGallery[p] = -1;
            }
        }

        if (positionsInGallery.length != posts.size() || positionsInGallery.length <= postIndex || positionsInGallery[postIndex] == -1){
            //position has not been calculated yet

            initPositionsInGallery();
            // Converts the post's gallery position into a pager index by adding the landing page
            // and all carousel pages.
            fragPos = this.getIndexForGalleryPosition(positionsInGallery[postIndex]);
        }
        else{
            fragPos = this.getIndexForGalleryPosition(positionsInGallery[postIndex]);
        }

        return fragPos;
    }

    public void setPosts(List<TumblrPost> posts, MultiViewPager pager) {

        this.posts = posts;

        this.sizeGallery = 0;
        if (posts != null && posts.size() > 0)
            for (TumblrPost post : posts) {
                if (post.getType() != null && post.getType().equals("photo") && post.getPhotos() != null && post.getPhotos().size() > 0)
                    this.sizeGallery += post.getPhotos().size();
                else if (post.getType() != null && post.getType().equals("text"))
                    this.sizeGallery ++;
                else if (post.getType() != null && post.getType().equals("answer"))
                    this.sizeGallery ++;
                else if (post.getType() != null && post.getType().equals("quote"))
                    this.sizeGallery ++;
                else if (post.getType() != null && post.getType().equals("audio"))
                    this.sizeGallery ++;
                else if (post.getType() != null && post.getType().equals("link"))
                    this.sizeGallery ++;
                else if (post.getType() != null && post.getType().equals("video"))
                    this.sizeGallery ++;
                else if (post.getType() != null && post.getType().equals("chat"))
                    this.sizeGallery ++;
            }

        //one carousel page holds up to four posts
        sizeCarousel = posts != null ? (posts.size() + 3) / 4 : 0;

        if (this.posts != null){

            //each value in the positions array indicates which element in the pager the image was put with this index

            int postsCount = this.posts.size();
            // Resets both position tables to -1 so they are recomputed lazily for the new list.
            this.positionsInGallery = new int[postsCount];
            for (int p = 0; p < postsCount; p++){
                this.positionsInGallery[p] = -1;
            }

            this.positionsInCarousel = new int[postsCount];
            for (int p = 0; p < postsCount; p++){
                this.positionsInCarousel[p] = -1;
            }

        }


        // Makes the pager ask again for getCount and the row sizes.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        // The page order is landing, then carousel, then gallery. For example, 9 posts with 12
        // gallery pages give 1 + 3 + 12 = 16.
        return sizeCarousel + 1 + this.sizeGallery;
    }

    @Override
    public int getChildCountAtLine(int line) {

        // Row 0 holds the landing page plus every carousel page.
        if (line == LANDING_ROW) //Landing
            return sizeCarousel + 1;

        int childCount = line == CAROUSEL_ROW ? sizeCarousel + 1 : line == GALLERY_ROW ? sizeGallery : 0;

        return childCount;
    }

    @Override
    //TODO: Calculate at the end of each carousel where the corresponding gallery element ends and make it the end for the right
    public int getNextXChild(int index){

        int next = index;
        // At the last carousel page or the last gallery page, a horizontal move stays put instead
        // of running into the next row.
        if (index == this.sizeCarousel + CAROUSEL_START_INDEX - 1 || index == this.getGalleryStartIndex() + this.sizeGallery - 1)
            return next;
        else
            next = super.getNextXChild(index);

        return next;
    }

    @Override
    //TODO: Calculate at the end of each carousel where the corresponding gallery element begins and make it the beginning for the left
    public int getPreviousXChild(int index){
        // At the first gallery page, a left move stays put instead of going back to the last
        // carousel page.
        if (index == this.getGalleryStartIndex())
            return this.getGalleryStartIndex();
        else
            return super.getPreviousXChild(index);
    }

    @Override
    public int getNextYChild(int index){
        int next = index;

        // Index 0 is the landing page, which has nothing below it.
        if (next == 0)
            return next;

        if (isInCarousel(index)){
            //In the carousel, move to the corresponding element in the gallery

            int postIndex = this.getPostIndexByFragmentIndex(index);
            // Goes down to the first gallery page of the first post shown on this carousel page.
            next = this.getGalleryFragmentPositionForPostIndex(postIndex);

        }
        else if (isInGallery(index)){
            //In the gallery, stay on the current element
        }
        else
            next = super.getNextYChild(index);

        return next;
    }

    //If true, then the current item is inside the carousel range
    final boolean isInCarousel(int currentIndex){
        // The carousel covers indices 1 to getGalleryStartIndex() - 1.
        if (currentIndex > LANDING_INDEX && currentIndex < this.getGalleryStartIndex())
            return true;

        return false;
    }

    //If true, then the current item is inside the gallery range
    final boolean isInGallery(int currentIndex){
        // The gallery covers indices getGalleryStartIndex() to getGalleryStartIndex() +
        // sizeGallery - 1.
        if (currentIndex > LANDING_INDEX && currentIndex > this.getGalleryStartIndex() - 1 && currentIndex < this.getGalleryStartIndex() + this.sizeGallery)
            return true;

        return false;
    }

    @Override
    public int getPreviousYChild(int index){
        int next = index;

        if (isInGallery(index)){
            //In the gallery, moves to the carousel element

            int postIndex = this.getPostIndexByFragmentIndex(index);
            // Goes up to the carousel page that holds this post. For example, post 5 goes to
            // carousel page 1, which is pager index 2.
            next = this.getCarouselFragmentPositionForPostIndex(postIndex);
        }
        else
            next = super.getPreviousYChild(index);

        return next;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment frag = null;


        if (isInGallery(position)){
            //Return a Gallery Fragment
            //TODO: OPTIMIZATION Google: the fragment must be cached to avoid recreating it every time

            int galPos = this.getGalleryPositionForIndex(position);
            int postIndex = 0;

            if (posts == null){//no posts
                frag = GalleryPhotoFragment.newInstance(null, null, width, height);

                if (visibleFrags == null){
                    visibleFrags = new SparseArray<SoftReference<Fragment>>();
                }

                visibleFrags.put(position, new SoftReference<Fragment>(frag));

                return frag;
            }

            int imageIndex = 0;
            int iFrag = 0;
            // Walks forward galPos pages from the first post: a photo post uses one page per
            // photo, and any other post uses one page. For example, with posts [photo with 3
            // photos, text], galPos 3 lands on the text post with imageIndex 0.
            while(iFrag < galPos){

                if (this.posts.get(postIndex).getType().equals("photo")){
                    if (imageIndex < posts.get(postIndex).getPhotos().size() - 1){
                        imageIndex ++;
                    }
                    else{
                        //no more images in this post

                        imageIndex = 0;
                        if (postIndex < this.posts.size() - 1)
                            postIndex ++;
                        else{
                            // Stops on the last photo of the last post so postIndex stays inside
                            // the list.
                            break;
                        }
                    }

                }
                else{
                    postIndex ++;
                }

                iFrag ++;

            }

            TumblrPost post = this.posts.get(postIndex);

            if (post.getType().equals("photo")){
                frag = GalleryPhotoFragment.newInstance(posts.get(postIndex), posts.get(postIndex).getPhotos().get(imageIndex), width, height);
            }
            else if (post.getType().equals("text")){
                frag = GalleryTextFragment.newInstance(posts.get(postIndex));
            }
            else if (post.getType().equals("answer")){
                frag = GalleryAnswerFragment.newInstance(posts.get(postIndex));
            }
            else if (post.getType().equals("quote")){
                frag = GalleryQuoteFragment.newInstance(posts.get(postIndex));
            }
            else if (post.getType().equals("audio")){
                frag = GalleryAudioFragment.newInstance(posts.get(postIndex));
            }
            else if (post.getType().equals("link")){
                frag = GalleryLinkFragment.newInstance(posts.get(postIndex));
            }
            else if (post.getType().equals("video")){
                frag = GalleryVideoFragment.newInstance(posts.get(postIndex));
            }
            else if (post.getType().equals("chat")){
                frag = GalleryChatFragment.newInstance(posts.get(postIndex));
            }

            if (visibleFrags == null){
                visibleFrags = new SparseArray<SoftReference<Fragment>>();
            }

            // An unrecognized post type leaves frag null, and null is never cached.
            if (frag != null)
                visibleFrags.put(position, new SoftReference<Fragment>(frag));

        }
        else if (isInCarousel(position)){
            //Return a Carousel Adapter Fragment
            //TODO: OPTIMIZATION Google: the fragment must be cached to avoid recreating it every time

            int carouselPos = this.getCarouselPositionForIndex(position);

            if (posts != null){
                int postsCount = posts.size();
                // Each carousel page shows four consecutive posts. Slots past the last post are
                // null, so with 9 posts page 2 holds post 8 and three nulls.
                int post1Pos = (carouselPos * 4) % postsCount;
                int post2Pos = post1Pos + 1;
                int post3Pos = post1Pos + 2;
                int post4Pos = post1Pos + 3;

                TumblrPost post1 = post1Pos < postsCount ? posts.get(post1Pos) : null;
                TumblrPost post2 = post2Pos < postsCount ? posts.get(post2Pos) : null;
                TumblrPost post3 = post3Pos < postsCount ? posts.get(post3Pos) : null;
                TumblrPost post4 = post4Pos < postsCount ? posts.get(post4Pos) : null;

                frag = CarouselPostsFragment.newInstance(post1, post2, post3, post4, width, height, carouselActionListener);

                if (visibleFrags == null){
                    visibleFrags = new SparseArray<SoftReference<Fragment>>();
                }

                visibleFrags.put(position, new SoftReference<Fragment>(frag));
            }
            else{//no posts
                // With no posts there are no stored sizes to use, so 0 is passed for the width and
                // height.
                frag = CarouselPostsFragment.newInstance(null, null, null, null, 0, 0, carouselActionListener);

                if (visibleFrags == null){
                    visibleFrags = new SparseArray<SoftReference<Fragment>>();
                }

                visibleFrags.put(position, new SoftReference<Fragment>(frag));
            }
        }
        else {
            // Only the landing index creates a fragment here. Any other index returns null.
            switch (position)
            {
                case LANDING_INDEX://landing page index

                    frag = LandingPageFragment.newInstance(blog, posts, width, height);


                    break;//Landing
            }

            if (visibleFrags == null){
                visibleFrags = new SparseArray<SoftReference<Fragment>>();
            }

            if (frag != null)
                visibleFrags.put(position, new SoftReference<Fragment>(frag));
        }

        return frag;
    }

    @Override
    public void destroyItem(View container, int position, Object object){
        if (visibleFrags == null){
            visibleFrags = new SparseArray<SoftReference<Fragment>>();
        }

        // Removes the entry before destroying the item so that getFragmentAt no longer returns the
        // destroyed fragment.
        visibleFrags.remove(position);

        super.destroyItem(container, position, object);
    }

    public Fragment getFragmentAt(int position){
        Fragment frag = null;
        if (visibleFrags != null && visibleFrags.get(position) != null){
            frag = visibleFrags.get(position).get();

            if (frag == null){
                // Drops the entry once the fragment has been reclaimed, so later lookups skip it.
                visibleFrags.remove(position);
            }
        }

        return frag;
    }

    public void setBlog(TumblrBlog blog) {
        this.blog = blog;
    }

    public TumblrBlog getBlog() {
        return blog;
    }

    public  List<TumblrPost> getPosts() {
        return posts;
    }
}
