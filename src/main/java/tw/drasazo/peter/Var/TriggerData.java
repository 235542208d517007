/*
 * Declares an empty class with no fields or methods of its own.
 */
package tw.drasazo.peter.Var;

public class TriggerData {
}
