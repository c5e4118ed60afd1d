/* Stand-in for the platform's event before a new record is made: a plug-in may hand in the record to show. */
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
}
