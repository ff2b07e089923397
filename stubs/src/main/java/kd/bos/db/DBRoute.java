// Stand-in for the host platform's class of this name: the database a statement goes to (one store here).
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
