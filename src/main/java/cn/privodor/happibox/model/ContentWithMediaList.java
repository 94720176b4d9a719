/*
 * Plain pair of a Content and its Media list, with public fields and no checks.
 */
package cn.privodor.happibox.model;

import java.util.List;

public class ContentWithMediaList {
	public Content content;
	public List<Media> mediaList;
}
