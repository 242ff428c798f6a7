package maa.diyideas.Models;

/**
 * One idea: the address of its picture or GIF and its name. Stored as JSON by TinyDB.
 */
public class Post {
    private String imgUrl;
    private String name;

    public Post() {
    }

    public Post(String imgUrl, String name) {
        this.imgUrl = imgUrl;
        this.name = name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
