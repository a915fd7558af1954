/**
 * Data holder: id and index default to -1, maxLevel 1, timeout 10000 ms.
 */
public class SpawnRequest
{
  int id = -1;
  String name = "";
  int[] skillIds;
  int maxLevel = 1;
  int timeoutMillis = 10000;
  int[] nextProfessions;
  int[] stats;
  int index = -1;

  public SpawnRequest() {}
  public SpawnRequest(String s) {name = s;}
}
