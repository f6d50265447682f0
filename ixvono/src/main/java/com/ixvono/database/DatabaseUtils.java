package com.ixvono.database;

import com.ixvono.database.beans.Entity;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.exception.ConstraintViolationException;

/**
 * This class contains all the other functions for database. Stores function for generic query, insert, update, delete.
 */
public class DatabaseUtils {

    /**
     * Get the object for the supplied id.
     *
     * @param clazz The class of object.
     * @param id    The serializable id.
     * @param <C>   Class Name.
     * @return The object with the supplied ID.
     * @throws org.hibernate.HibernateException Any hibernate Exception.
     */
    @SuppressWarnings("unchecked")
    static public <C> C get(Class<C> clazz, Serializable id) throws HibernateException {
        // Returns null when no row has this id, because Session.get does not throw for a missing
        // row the way load would.
        Session session = WorkflowDAO.getCurrentSession();
        C entity = (C) session.get(clazz, id);
        return entity;
    }

    /**
     * Create and execute a getUnique query on some entity of the supplied class.
     * <p/>
     * Since this assumes that only 1 entity can be returned, a non unique result exception will be thrown if it isnt.
     *
     * @param <C>    The entity class.
     * @param clazz  The class of the created entity.
     * @param entity A partially filled entity object which would be used as an example for getUnique.
     * @return A unique instance of entity class.
     * @throws NonUniqueResultException If a non unique result is returned.
     */
    static public <C> C getUnique(Class<C> clazz,
                                  Entity entity) throws HibernateException {

        // The entity is used as a query-by-example template, so its non-null properties become
        // equality conditions and null properties are ignored.
        Session session = WorkflowDAO.getCurrentSession();
        // uniqueResult returns null for no match and throws NonUniqueResultException for more than
        // one; the cast is unchecked, so a clazz that differs from the entity's mapping fails at
        // the caller.
        C entityC = (C) session.createCriteria(clazz).add(Example.create(entity)).uniqueResult();
        return entityC;
    }


    /**
     * Execute the supplied query to return a result of an unique Entity.
     *
     * @param <C>      The entity class.
     * @param clazz    The class of the created entity.
     * @param criteria The criteria to be executed, should return a unique entity.
     * @return A unique instance of entity from the criteria.
     * @throws org.hibernate.HibernateException
     */
    static public <C> C getUnique(Class<C> clazz,
                                  Criteria criteria) throws HibernateException {
        // The clazz argument is used only for type inference; the criteria alone decides which
        // entity is returned.
        return (C) criteria.uniqueResult();
    }

    /**
     * Create and execute a list query on some entity of the supplied class.
     *
     * @param <C>    The entity class.
     * @param clazz  The class of the created entity.
     * @param entity A partially filled entity object which would be used as an example for getList.
     * @return A list containing all the supplied entities.
     * @throws org.hibernate.HibernateException
     */
    static public <C> List<C> getList(Class<C> clazz, Entity entity) {
        // Same example matching as getUnique, but every matching row is returned, and an empty
        // list when none match.
        Session session = WorkflowDAO.getCurrentSession();
        List<C> list = session.createCriteria(clazz).add(Example.create(entity)).list();
        return list;
    }

    /**
     * Getting details of the rows based on id.
     *
     * @param <C>   The entity class.
     * @param clazz The class of the entities.
     * @param id    The id to match.
     * @return A list of the entities having the given id.
     */
    static public <C> List<C> getbyId(Class<C> clazz, int id) {
        Session session = WorkflowDAO.getCurrentSession();
        // Matches the property literally named "id", so the mapped class must expose a property of
        // that name; a primary key can match at most one row.
        List<C> list = session.createCriteria(clazz).add(Expression.eq("id", id)).list();
        return list;
    }

    /**
     * Execute the supplied query to return a list of some entities.
     *
     * @param <C>      The entity class.
     * @param clazz    The class of the created entity.
     * @param criteria Any criteria of the kind {@link org.hibernate.Criteria}.
     * @return A list containing all the supplied entities.
     */
    static public <C> List<C> getList(Class<C> clazz,
                                      Criteria criteria) throws HibernateException {
        // The criteria is executed as supplied, and clazz only types the result.
        List<C> list = criteria.list();
        return list;
    }

    /**
     * This function returns all the entities of a particular type.
     *
     * @param <C>   The entity class.
     * @param clazz The class of the created entities.
     * @return A list of all the entities of the given class.
     * @throws org.hibernate.HibernateException
     */
    @SuppressWarnings("unchecked")
    static public <C> List<C> getList(Class<C> clazz) throws HibernateException {
        Session session = WorkflowDAO.getCurrentSession();
        // No restriction is added, so the whole table for clazz is loaded into memory.
        List<C> list = session.createCriteria(clazz).list();
        return list;
    }

    /**
     * This function returns all the entities of a particular type ordered by the supplied property.
     *
     * @param <C>      The entity class.
     * @param clazz    The class of the created entities.
     * @param property The property to sort by.
     * @return A list of all the entities of the given class.
     * @throws org.hibernate.HibernateException
     */
    static public <C> List<C> getList(Class<C> clazz,
                                      String property) throws HibernateException {
        Session session = WorkflowDAO.getCurrentSession();
        // The property must be a mapped property name of clazz; it is sorted ascending, and an
        // unknown name fails when the query runs.
        List<C> list = session.createCriteria(clazz).addOrder(Order.asc(property)).list();
        return list;
    }

    /**
     * This function gets all the created entities using a standard query.
     *
     * @param <C>   Class of which all instances are required.
     * @param clazz Class of which all instances are required.
     * @return All entities of the supplied class.
     */
    @SuppressWarnings("unchecked")
    static public <C> List<C> getAllEntities(Class<C> clazz) {
        // Passes true for excludeDeleteObj; the two-argument form never reads that flag, so both
        // overloads return the same rows.
        return getAllEntities(clazz, true);
    }

    /**
     * This function gets all the created entities using a standard query.
     *
     * @param <C>              Class of which all instances are required.
     * @param clazz            Class of which all instances are required.
     * @param excludeDeleteObj Currently unused.
     * @return All entities of the supplied class.
     */
    @SuppressWarnings("unchecked")
    static public <C> List<C> getAllEntities(Class<C> clazz,
                                             boolean excludeDeleteObj) {
        List<C> list;

        Session session = WorkflowDAO.getCurrentSession();

        // The criteria has no restriction, so excludeDeleteObj changes nothing and every row of
        // clazz is returned.
        Criteria criteria = session.createCriteria(clazz);
        list = criteria.list();

        return list;
    }


    /**
     * This class will delete the object.
     *
     * @param obj Value object to be deleted with the given id attribute initialized. If the obj is not initialized
     *            then, it will throw an exception.
     * @throws org.hibernate.exception.ConstraintViolationException If obj breaks any constraint.
     * @throws org.hibernate.HibernateException                     Any hibernate Exception.
     */
    static public void delete(Entity obj) throws ConstraintViolationException, HibernateException {
        // Defaults to committing, so a single call deletes and commits in one transaction.
        delete(obj, true);
    }

    /**
     * This class will delete the object.
     *
     * @param obj    Value object to be deleted with the given id attribute initialized. If the obj is not initialized
     *               then, it will throw an exception.
     * @param commit Whether or not to commit after deletion.
     * @throws org.hibernate.exception.ConstraintViolationException If obj breaks any constraint.
     * @throws org.hibernate.HibernateException                     Any hibernate Exception.
     */
    static public void delete(Entity obj, boolean commit) throws ConstraintViolationException, HibernateException {
        // Every write method below follows the same pattern: ensure a transaction, do the work,
        // and commit or roll back only when commit is true.
        Session session = WorkflowDAO.getCurrentSession();
        // This condition reduces to "no transaction exists", so one is begun whenever none is
        // open, whatever the value of commit. With commit false the caller then owns that
        // transaction and must commit it.
        if ((commit && !WorkflowDAO.transactionExists()) || !WorkflowDAO.transactionExists()) {
            WorkflowDAO.getCurrentTransaction();
        }
        try {
            session.delete(obj);
            // With commit false the delete stays pending in the open transaction until the caller
            // commits, so several calls can be grouped into one unit.
            if (commit) {
                WorkflowDAO.commitTransaction();
            }
        } catch (HibernateException he) {
            // Rolls back only when this call owns the commit; with commit false the transaction is
            // left for the caller to roll back, and the exception is rethrown in both cases.
            if (commit) {
                WorkflowDAO.rollBackTransaction();
            }
            throw he;
        }
    }

    /**
     * This class will delete all the objects contained in obj.
     *
     * @param obj Value objects to be deleted with the given id attribute initialized. If the objects are not
     *            initialized then, it will throw an exception.
     * @throws org.hibernate.exception.ConstraintViolationException If obj breaks any constraint.
     * @throws org.hibernate.HibernateException                     Any hibernate Exception.
     */
    static public void delete(Iterable<? extends Serializable> obj) throws ConstraintViolationException, HibernateException {
        // Defaults to committing after all the objects are deleted.
        delete(obj, true);
    }

    /**
     * This class will delete all the objects contained in obj.
     *
     * @param obj    Value objects to be deleted with the given id attribute initialized. If the objects are not
     *               initialized then, it will throw an exception.
     * @param commit Whether or not to commit after deletion.
     * @throws org.hibernate.exception.ConstraintViolationException If obj breaks any constraint.
     * @throws org.hibernate.HibernateException                     Any hibernate Exception.
     */
    static public void delete(Iterable<? extends Serializable> obj, boolean commit) throws ConstraintViolationException, HibernateException {
        // Each element is passed to Session.delete in order; an empty iterable deletes nothing,
        // but the transaction is still begun and, if commit is true, committed.
        Session session = WorkflowDAO.getCurrentSession();
        if ((commit && !WorkflowDAO.transactionExists()) || !WorkflowDAO.transactionExists()) {
            WorkflowDAO.getCurrentTransaction();
        }
        try {
            // A failure on any element rolls back the earlier deletes too when commit is true,
            // because they share one transaction.
            for (Serializable o : obj) {
                session.delete(o);
            }
            if (commit) {
                WorkflowDAO.commitTransaction();
            }
        } catch (HibernateException he) {
            if (commit) {
                WorkflowDAO.rollBackTransaction();
            }
            throw he;
        }
    }

    /**
     * This class will add the object.
     *
     * @param obj Value object to be added. If the obj is not initialized with sensible defaults, it will throw an
     *            exception.
     * @return The id of the added entity.
     * @throws org.hibernate.exception.ConstraintViolationException If obj breaks any constraint.
     * @throws org.hibernate.HibernateException                     Any hibernate Exception.
     */
    static public int add(Entity obj) throws HibernateException {
        // Defaults to committing, and returns the generated id.
        return add(obj, true);
    }

    /**
     * This class will add the object.
     *
     * @param obj    Value object to be added. If the obj is not initialized with sensible defaults, it will throw an
     *               exception.
     * @param commit Whether or not to commit after insertion.
     * @return The id of the added entity.
     * @throws org.hibernate.exception.ConstraintViolationException If obj breaks any constraint.
     * @throws org.hibernate.HibernateException                     Any hibernate Exception.
     */
    static public int add(Entity obj, boolean commit) throws HibernateException {
        Session session = WorkflowDAO.getCurrentSession();
        if ((commit && !WorkflowDAO.transactionExists()) || !WorkflowDAO.transactionExists()) {
            WorkflowDAO.getCurrentTransaction();
        }
        try {
            // The cast assumes an Integer identifier; an entity mapped with another id type fails
            // here with ClassCastException, which is not a HibernateException, so the catch below
            // does not roll it back.
            Integer id = (Integer) session.save(obj);
            if (commit) {
                WorkflowDAO.commitTransaction();
            }
            // The id comes from save before the commit; if the commit throws, this id is never
            // returned.
            return id;
        } catch (HibernateException he) {
            if (commit) {
                WorkflowDAO.rollBackTransaction();
            }
            throw he;
        }
    }

    /**
     * This class will add the object.
     *
     * @param obj    Value object to be added. If the obj is not initialized with sensible defaults, it will throw an
     *               exception.
     * @param tables The name of the table this object is to be inserted in.
     * @return The id of the object are added else null.
     * @throws org.hibernate.exception.ConstraintViolationException If obj breaks any constraint.
     * @throws org.hibernate.HibernateException                     Any hibernate Exception.
     */
    static public Integer add(String tables,
                              Entity obj) throws HibernateException {
        // Defaults to committing.
        return add(tables, obj, true);
    }

    /**
     * This class will add the object.
     *
     * @param obj    Value object to be added. If the obj is not initialized with sensible defaults, it will throw an
     *               exception.
     * @param tables The name of the table this object is to be inserted in.
     * @param commit Whether or not to commit the transaction.
     * @return The id of the object if added else null.
     * @throws org.hibernate.exception.ConstraintViolationException If obj breaks any constraint.
     * @throws org.hibernate.HibernateException                     Any hibernate Exception.
     */
    static public Integer add(String tables,
                              Entity obj, boolean commit) throws HibernateException {
        Session session = WorkflowDAO.getCurrentSession();
        if ((commit && !WorkflowDAO.transactionExists()) || !WorkflowDAO.transactionExists()) {
            WorkflowDAO.getCurrentTransaction();
        }
        try {
            // Here the first argument is passed to Session.save as the entity name, so it must
            // match a mapped entity name rather than just a table.
            Integer id = (Integer) session.save(tables, obj);
            if (commit) {
                WorkflowDAO.commitTransaction();
            }
            return id;
        } catch (HibernateException he) {
            if (commit) {
                WorkflowDAO.rollBackTransaction();
            }
            throw he;
        }
    }


    /**
     * This class will add every object present in the given object array .
     * <p/>
     *
     * @param obj List of value objects to be added. If the obj is not initialized with sensible defauls, it will throw
     *            an exception.
     * @throws org.hibernate.exception.ConstraintViolationException If obj breaks any constraint.
     * @throws org.hibernate.HibernateException                     Any hibernate Exception.
     */
    static public void add(Iterable<? extends Serializable> obj) throws HibernateException {
        // Defaults to committing after every object has been saved.
        add(obj, true);
    }

    /**
     * This class will add every object present in the given object array .
     *
     * @param obj    List of value objects to be added. If the obj is not initialized with sensible defauls, it will throw
     *               an exception.
     * @param commit Whether or not to commit after insertion.
     * @throws org.hibernate.exception.ConstraintViolationException If obj breaks any constraint.
     * @throws org.hibernate.HibernateException                     Any hibernate Exception.
     */
    static public void add(Iterable<? extends Serializable> obj, boolean commit) throws HibernateException {
        Session session = WorkflowDAO.getCurrentSession();
        if ((commit && !WorkflowDAO.transactionExists()) || !WorkflowDAO.transactionExists()) {
            WorkflowDAO.getCurrentTransaction();
        }
        try {
            // All saves share one transaction, so with commit true a failure part way through
            // rolls back the earlier saves as well; generated ids are discarded.
            for (Serializable o : obj) {
                session.save(o);
            }
            if (commit) {
                WorkflowDAO.commitTransaction();
            }
        } catch (HibernateException he) {
            if (commit) {
                WorkflowDAO.rollBackTransaction();
            }
            throw he;
        }

    }

    /**
     * This class will add or update the given object depending upon whether it is initialized with sensible defaults or
     * not If the object is initialised, it will be added else updated.
     *
     * @param obj Value object to be added or updated.
     * @throws org.hibernate.exception.ConstraintViolationException If obj breaks any constraint.
     * @throws org.hibernate.HibernateException                     Any hibernate Exception.
     */
    static public void addOrUpdate(Entity obj) throws HibernateException {
        // Defaults to committing.
        addOrUpdate(obj, true);
    }

    /**
     * This class will add or update the given object depending upon whether it is initialized with sensible defaults or
     * not
     * If the object is initialized, it will be added else updated.
     *
     * @param objs List of value objects to be added or updated.
     * @throws org.hibernate.exception.ConstraintViolationException If obj breaks any constraint.
     * @throws org.hibernate.HibernateException                     Any hibernate Exception.
     */
    static public void addOrUpdate(Iterable<? extends Serializable> objs) throws HibernateException {
        // Defaults to committing after all objects are processed.
        addOrUpdate(objs, true);
    }

    /**
     * This class will add or update the given object depending upon whether it is initialized with sensible defaults or
     * not
     * If the object is initialized, it will be added else updated.
     *
     * @param obj    Value object to be added or updated.
     * @param commit Whether or not to commit after insertion.
     * @throws org.hibernate.exception.ConstraintViolationException If obj breaks any constraint.
     * @throws org.hibernate.HibernateException                     Any hibernate Exception.
     */
    static public void addOrUpdate(Entity obj, boolean commit) throws HibernateException {
        Session session = WorkflowDAO.getCurrentSession();
        if ((commit && !WorkflowDAO.transactionExists()) || !WorkflowDAO.transactionExists()) {
            WorkflowDAO.getCurrentTransaction();
        }
        try {
            // saveOrUpdate decides between insert and update from the object's identifier and
            // unsaved-value mapping, not from any check made here.
            session.saveOrUpdate(obj);
            if (commit) {
                WorkflowDAO.commitTransaction();
            }
        } catch (HibernateException he) {
            if (commit) {
                WorkflowDAO.rollBackTransaction();
            }
            throw he;
        }
    }

    /**
     * This class will add or update the given object depending upon whether it is initialized with sensible defaults or
     * not
     * If the object is initialized, it will be added else updated.
     *
     * @param objs   List of value objects to be added or updated.
     * @param commit Whether or not to commit after insertion.
     * @throws org.hibernate.exception.ConstraintViolationException If obj breaks any constraint.
     * @throws org.hibernate.HibernateException                     Any hibernate Exception.
     */
    static public void addOrUpdate(Iterable<? extends Serializable> objs, boolean commit) throws HibernateException {
        Session session = WorkflowDAO.getCurrentSession();
        if ((commit && !WorkflowDAO.transactionExists()) || !WorkflowDAO.transactionExists()) {
            WorkflowDAO.getCurrentTransaction();
        }
        try {
            // Each element is saved or updated independently, but all of them commit or roll back
            // together when commit is true.
            for (Serializable obj : objs) {
                session.saveOrUpdate(obj);
            }
            if (commit) {
                WorkflowDAO.commitTransaction();
            }
        } catch (HibernateException he) {
            if (commit) {
                WorkflowDAO.rollBackTransaction();
            }
            throw he;

        }
    }

    /**
     * This class will update the given object depending upon whether it is initialized with sensible defaults or not If
     * the object is not initialized, exception should be thrown.
     *
     * @param obj Value object to be updated.
     * @throws org.hibernate.HibernateException Any hibernate Exception.
     */
    static public void update(Entity obj) throws HibernateException {
        // Defaults to committing.
        update(obj, true);
    }

    /**
     * This class will update the given object into the database.
     *
     * @param obj    Value object to be updated.
     * @param commit Whether or not to commit after insertion.
     * @throws org.hibernate.HibernateException Any hibernate Exception.
     */
    static public void update(Entity obj, boolean commit) throws HibernateException {
        Session session = WorkflowDAO.getCurrentSession();
        if ((commit && !WorkflowDAO.transactionExists()) || !WorkflowDAO.transactionExists()) {
            WorkflowDAO.getCurrentTransaction();
        }
        try {
            // Session.update reattaches a detached object; it fails if an instance with the same
            // id is already loaded in this session, and merge is the alternative in that case.
            session.update(obj);
            if (commit) {
                WorkflowDAO.commitTransaction();
            }
        } catch (HibernateException he) {
            if (commit) {
                WorkflowDAO.rollBackTransaction();
            }
            throw he;
        }
    }

    /**
     * This class will merge the state of the given object into the database.
     *
     * @param obj Value object to be merged.
     * @throws org.hibernate.HibernateException Any hibernate Exception.
     */
    static public void merge(Entity obj) throws HibernateException {
        // Defaults to committing.
        merge(obj, true);

    }

    /**
     * This class will merge the state of the given object into the database.
     *
     * @param obj    Value object to be merged.
     * @param commit Whether or not to commit after insertion.
     * @throws org.hibernate.HibernateException Any hibernate Exception.
     */
    static public void merge(Entity obj, boolean commit) throws HibernateException {
        Session session = WorkflowDAO.getCurrentSession();
        if ((commit && !WorkflowDAO.transactionExists()) || !WorkflowDAO.transactionExists()) {
            WorkflowDAO.getCurrentTransaction();
        }
        try {
            // merge copies the state onto a persistent instance and returns that instance; the
            // return value is dropped, so obj itself stays detached.
            session.merge(obj);
            if (commit) {
                WorkflowDAO.commitTransaction();
            }
        } catch (HibernateException he) {
            if (commit) {
                WorkflowDAO.rollBackTransaction();
            }
            throw he;
        }
    }

    /**
     * This class will update the given objects in the list into the database.
     *
     * @param obj Value objects to be updated.
     * @throws org.hibernate.HibernateException Any hibernate Exception.
     */
    static public void update(Iterable<? extends Serializable> obj) throws HibernateException {
        // Defaults to committing after every object is updated.
        update(obj, true);
    }

    /**
     * This class will update the given objects in the list into the database.
     *
     * @param obj    Value objects to be updated.
     * @param commit Whether or not to commit after the update.
     * @throws org.hibernate.HibernateException Any hibernate Exception.
     */
    static public void update(Iterable<? extends Serializable> obj, boolean commit) throws HibernateException {
        Session session = WorkflowDAO.getCurrentSession();
        if ((commit && !WorkflowDAO.transactionExists()) || !WorkflowDAO.transactionExists()) {
            WorkflowDAO.getCurrentTransaction();
        }
        try {
            // All updates share one transaction, so they are committed or rolled back together
            // when commit is true.
            for (Serializable o : obj) {
                session.update(o);
            }
            if (commit) {
                WorkflowDAO.commitTransaction();
            }
        } catch (HibernateException he) {
            if (commit) {
                WorkflowDAO.rollBackTransaction();
            }
            throw he;
        }
    }
}
