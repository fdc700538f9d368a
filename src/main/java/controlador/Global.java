/*
 * Opens one EntityManager for the "remesas" unit when the class loads, shares it with every
 * caller, and reads dates from the database clock.
 */
package controlador;

import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;
import javax.persistence.Query;

public class Global {

    /* Conexion a la BD, compartida por todas las vistas */
    public static EntityManager emt = Persistence.createEntityManagerFactory("remesas").createEntityManager();

    /* La fecha de la BD menos los dias dados */
    public static Date FechaBDMenos(int dias) {
        // Uses the database clock, not the JVM's: dias 3 yields three days before CURRENT_DATE.
        Query query = emt.createNativeQuery("SELECT CAST(CURRENT_DATE - ? AS DATE)");
        query.setParameter(1, dias);
        return (Date) query.getSingleResult();
    }

}
