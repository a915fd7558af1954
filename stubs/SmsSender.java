/**
 * A plain stand-in for the phone's SMS billing: it sends no message and answers every charge as
 * unpaid. Only a test's own call to setPaid(true) makes it answer paid; nothing in the game sets it.
 */
public final class SmsSender
{
  private static boolean paid = false;

  /** For tests only: make the following charges answer paid (true) or unpaid (false). */
  public static void setPaid(boolean answerPaid)
  {
    paid = answerPaid;
  }

  /** Charges one unit for a point code; true when paid. */
  public static boolean send(String info, String pointCode, int unit)
  {
    return paid;
  }
}
