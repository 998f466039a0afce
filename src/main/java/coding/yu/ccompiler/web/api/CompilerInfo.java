/*
 * Mutable descriptor of a remote compiler, holding a display name and an endpoint URL; the URL can
 * be set but is read back only through toString.
 */
package coding.yu.ccompiler.web.api;

public class CompilerInfo {
    private String url;
    private String name;

    public CompilerInfo(){ }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "CompilerInfo{" +
                "url='" + url + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
