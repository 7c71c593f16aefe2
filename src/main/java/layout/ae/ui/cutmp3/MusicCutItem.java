/*
 * Holds one cut segment: its start and end positions, the path of the result file and a music
 * name, all set by the constructor.
 */
package layout.ae.ui.cutmp3;

public class MusicCutItem{
    public int start;
    public int end;
    public String path;
    public String musicName;
    public MusicCutItem(int startMs, int endMs, String resultPath,String mName){
        start = startMs;
        end = endMs;
        path = resultPath;
        musicName = mName;
    }
}
