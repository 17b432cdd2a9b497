/*
 * Holds a Tumblr API response: a list of meta entries, the blog, its posts and a post total, each
 * exposed through plain getters and setters.
 */
package com.melmefen.imagereader.content.impl;

import java.util.List;

/**
 * Maps to the response body returned by the Tumblr API
 *
 */
public class TumblrApiResponse {

	List<TumblrApiMeta> meta;
	TumblrBlog blog;
	List<TumblrPost> posts;
	/**
	 * Stored apart from posts; nothing here keeps it equal to posts.size().
	 */
	int total_posts;
	
	public List<TumblrApiMeta> getMeta() {
		return meta;
	}
	public void setMeta(List<TumblrApiMeta> meta) {
		this.meta = meta;
	}
	public TumblrBlog getBlog() {
		return blog;
	}
	public void setBlog(TumblrBlog blog) {
		this.blog = blog;
	}
	public List<TumblrPost> getPosts() {
		return posts;
	}
	public void setPosts(List<TumblrPost> posts) {
		this.posts = posts;
	}
	public int getTotal_posts() {
		return total_posts;
	}
	public void setTotal_posts(int total_posts) {
		this.total_posts = total_posts;
	}
}
