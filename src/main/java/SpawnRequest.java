/**
 * Defaults: one item, a 10000 ms timeout and no index, shown as -1.
 */
public class SpawnRequest
{
  int priority = -1;
  String label = "";
  int[] ids;
  int count = 1;
  int timeoutMillis = 10000;
  int[] values;
  int[] offsets;
  int index = -1;

  public SpawnRequest() {}
  public SpawnRequest(String s) {label = s;}
}
