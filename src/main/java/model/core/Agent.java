/*
 * Runs simulated agents that advance one day at a time against the world date and change behaviour
 * through an inner state object. Each run compares the agent's own date with World.getDate and
 * steps a day if it is behind. It may then reset and replace the state through changeState, lets
 * the state forage and drain the inbox, and reports finished once the outbox is empty.
 * receiveMessage queues mail and wakes the agent in the world, and retrieving a reply drops the
 * outgoing message it answers. A state must be set with initialiseState before run or getSignature
 * is called.
 */
package model.core;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

public abstract class Agent implements Observable
{

    // static var -- calculates agent ids
    private static long lastId = 1;
    
    /**
     * Subclasses build a state from a key/value map; nothing in this class calls it.
     */
    public abstract AgentState createAgentState ( HashMap<String,Object> state );

    /**********************
     *
     * state design pattern
     *
     **********************/

    public abstract class AgentState implements Observable
    {

        /**
         * Greenhorns cannot die. A non-null cause marks the agent dead and sends dead_agent to
         * every contact; a null cause is logged as a warning with the agent id and reported as no
         * death.
         */
        public boolean checkDeath ( String cause )
        {

            if ( greenhorn )
                return false;

            if ( cause != null )
            {
                Agent.this.alive = false;
                Agent.this.causeOfDeath = cause;
                for ( long i : contactList )
                {
                    sendMessage( new Message( id, i, "dead_agent" ) );
                }
                return true;
            }
            else
            {
                try
                {
                    // Thrown and caught at once only to hand World.log a throwable that carries
                    // the agent id.
                    throw new SkyPigException( "Agent died without a cause: " + Agent.this.getId() );
                }
                catch ( SkyPigException ex )
                {
                    World.log( Level.WARNING, Config.getLogInfo(), ex );
                    return false;
                }
            }
        }

        public void conductSeasonalActivity ()
        {
        }

        public abstract void findFood ();

        public abstract AgentState changeState ();

        public abstract void manageEnergy ();

        /**
         * Sets the agent-level flag, so the next getReadyForForaging call returns true once.
         */
        public void reset ()
        {
            Agent.this.readyForForaging = true;
        }

        @Override
        public Signature getSignature ()
        {
            Signature mySignature = new Signature( this );
            mySignature.addPrimitiveField( "id", "bigint", Long.toString( Agent.this.getId() ) );
            mySignature.addPrimaryKey( "id" );
            return mySignature;
        }

        /**
         * Topics compare case-insensitively. Replies about a dead, missing or removed agent drop
         * the sender from the contacts and return null; incoming dead_agent and remove_agent drop
         * the sender too and return a re: reply carrying the original; re:dead is ignored; any
         * other topic gets an Unknown message topic reply.
         */
        public Message readMessage ( Message m )
        {
            Message replyToM = null;

            if ( m.topic.equalsIgnoreCase( "re:dead_agent" ) )
            {
                removeFromContactList( m.senderId );
                replyToM = null;
            }
            else if ( m.topic.equalsIgnoreCase( "re:not_existing" ) )
            {
                removeFromContactList( m.senderId );
                replyToM = null;
            }
            else if ( m.topic.equalsIgnoreCase( "re:remove_agent" ) )
            {
                removeFromContactList( m.senderId );
                replyToM = null;
            }
            else if ( m.topic.equalsIgnoreCase( "re:dead" ) )
            {
                replyToM = null;
            }
            else if ( m.topic.equalsIgnoreCase( "dead_agent" ) )
            {
                removeFromContactList( m.senderId );
                replyToM = new Message( Agent.this.getId(), m.senderId, "re:dead_agent", m );// new message without an explicit bodyaddress
            }
            else if ( m.topic.equalsIgnoreCase( "remove_agent" ) )
            {
                removeFromContactList( m.senderId );

                replyToM = new Message( Agent.this.getId(), m.senderId, "re:remove_agent", m );// new message without an explicit bodyaddress
            }
            else
            {
                replyToM = new Message( Agent.this.getId(), m.senderId, "Unknown message topic", m );
            }

            return replyToM;
        }

        /**
         * Drains the whole inbox. A dead agent answers each non-reply message with re:dead instead
         * of reading it. A reply is only sent when the incoming message answers nothing (inReplyTo
         * is null), so a dead_agent notice gets re:dead_agent back, but that re:dead_agent
         * produces no further message.
         */
        public void handleMessages ()
        {
            Message m, replyToM = null;

            while ( !inbox.isEmpty() )
            {
                m = retrieveMessage();
                if ( !alive && !m.topic.startsWith( "re:" ) )
                {
                    replyToM = new Message( Agent.this.getId(), m.senderId, "re:dead", m, null );
                }
                else
                {
                    replyToM = readMessage( m );
                }

                if ( m.inReplyTo == null )
                {
                    outbox.sendMessage( replyToM );
                }

            }
        }

        public final void sendMessage ( Message m )
        {
            outbox.sendMessage( m );
        }

        /**
         * Removing the answered message from the outbox is what lets checkIfMessagePending and the
         * outbox-empty test in run see a conversation as closed.
         */
        public final Message retrieveMessage ()
        {
            Message newMessage = inbox.getMessage();
            outbox.removeMessage( newMessage.inReplyTo );
            return newMessage;
        }

        public final Set<Message> findMessage ( Long sender )
        {
            return inbox.findMessage( sender );
        }

        public final boolean checkIfMessagePending ( String topic )
        {
            return outbox.findMessage( topic );
        }

        /**
         * contactList is a set, so adding an id twice keeps one entry.
         */
        public void addToContactList ( long agentId )
        {
            contactList.add( agentId );
        }

        public void removeFromContactList ( long agentId )
        {
            contactList.remove( agentId );
        }

        /**
         * True at most once per reset: the first call clears the flag. A dead agent gets false.
         */
        public boolean getReadyForForaging () throws AgentException
        {

            if ( alive )
            {
                if ( readyForForaging )
                {
                    readyForForaging = false;
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }

        }

        /**
         * Base states never migrate; a migrating state makes run only advance the date.
         */
        public boolean isMigrating ()
        {
            return false;
        }
    }

    public class AgentException extends Exception
    {
    }
    private Calendar currentDate;
    private boolean alive;
    private String causeOfDeath;
    private long id;
    private Inbox inbox;
    private Outbox outbox;
    private AgentState state;
    private boolean greenhorn;
    private Set<Long> contactList;
    private boolean finished;
    private boolean readyForForaging;
    private Calendar ready;

    /**
     * finished starts true and readyForForaging false, so a new agent does not forage until a
     * reset re-arms it.
     */
    public Agent ()
    {
        this.alive = true;
        this.causeOfDeath = null;
        this.id = Agent.lastId++;
        this.currentDate = World.getDate();
        this.inbox = new Inbox();
        this.outbox = new Outbox();
        this.greenhorn = false;
        this.contactList = new HashSet<Long>();
        this.finished = true;
        this.readyForForaging = false;
        this.ready = World.getDate();
    }

    public final boolean run ()
    {
        this.finished = false;

        // While migrating the agent only keeps its date in step, one day per call, with no
        // foraging or messages.
        if ( state.isMigrating() )
        {

            if ( currentDate.before( World.getDate() ) )
            {
                currentDate.add( Calendar.DAY_OF_MONTH , 1 );
            }

            this.finished = true;
        }
        else
        {
            // At most one day per call, so an agent three days behind the world needs three runs
            // to catch up.
            if ( currentDate.before( World.getDate() ) )
            {
                currentDate.add( Calendar.DAY_OF_MONTH , 1 );
                // With a null cause the base checkDeath returns false, so this branch runs unless
                // a subclass overrides it.
                if ( !state.checkDeath( null ) )
                {
                    this.greenhorn = false;
                    // resetState re-arms foraging on the agent, a flag that the state returned by
                    // changeState also reads.
                    resetState();
                    state = state.changeState();
                }
            }

            try
            {
                if ( state.getReadyForForaging() )
                {
                    state.manageEnergy();
                    state.findFood();
                    state.conductSeasonalActivity();
                }
            }
            catch ( AgentException ex )
            {
                // Returns false here, as finished was cleared at the start of run.
                return finished;
            }

            //inbox is handled in state.
            state.handleMessages();

            // Sent messages still awaiting replies keep the agent unfinished.
            if ( outbox.isEmpty() )
                this.finished = true;

        }

        return this.finished;
    }

    /**
     * The date is synced to the world before registering, and greenhorn skips death checks and
     * message activation until the first day change in run.
     */
    public final void launchMe ()
    {
        this.greenhorn = true;
        this.currentDate = World.getDate();
        World.Instance().addAgent( this );
    }

    /**
     * Any queued inbox message forces false, even after run reported finished.
     */
    public boolean getFinished ()
    {
        if ( ! inbox.isEmpty() )
        {
            finished = false;    
        }
        return finished;
        
    }
    
    public void makeUnfinished ()
    {
        finished = false;
    }

    /**
     * The message is always queued; a greenhorn is not activated, so its mail waits for its own
     * run.
     */
    public void receiveMessage ( Message m )
    {
        inbox.addMessage( m );

        if ( greenhorn )
        {
            return;
        }

        finished = false;
        
        World.Instance().activateAgent(this);

    }

    public long getId ()
    {
        return this.id;
    }

    /**
     * Hashed by id, so that sets of agents iterate in the same order in every run of a seed.
     */
    @Override
    public int hashCode ()
    {
        return Long.hashCode( this.id );
    }

    public boolean getGreenhorn ()
    {
        return this.greenhorn;
    }

    public boolean getAlive ()
    {
        return this.alive;
    }

    @Override
    public Signature getSignature ()
    {
        Signature mySignature = new Signature( this );
        mySignature.addPrimitiveField( "id" , "bigint" , Long.toString( id ) );
        mySignature.addPrimitiveField( "alive" , "boolean" , Boolean.toString( alive ) );
        // Wrapped in single quotes as a text value, so a null cause becomes the text 'null'.
        mySignature.addPrimitiveField( "causeOfDeath" , "text" , "'" + causeOfDeath + "'" );
        mySignature.addPrimitiveField( "state" , "text" , "'" + state.getClass().getSimpleName() + "'" );
        mySignature.addPrimitiveField( "greenhorn" , "boolean" , String.valueOf(greenhorn) );
        mySignature.addInternalObject( state.getSignature() );
        mySignature.addPrimaryKey( "id" );
        return mySignature;
    }

    public Class getStateClass ()
    {
        return this.state.getClass();
    }

    /**
     * Walks the state's class hierarchy and returns the state only if it or an ancestor has the
     * simple name Egg or Nestling, ignoring case; otherwise null.
     */
    public AgentState getState ( long id )
    {

        Class currentClass = state.getClass();
        while ( currentClass != null )
        {
            if ( currentClass.getSimpleName().equalsIgnoreCase( "Egg" ) )
            {
                return this.state;
            }
            else if ( currentClass.getSimpleName().equalsIgnoreCase( "Nestling" ) )
            {
                return this.state;
            }
            currentClass = currentClass.getSuperclass();
        }
        return null;
    }

    /**
     * Uses the same Egg or Nestling test as getState; any other state is left unchanged.
     */
    public void exchangeState ()
    {
        boolean exchange = false;

        Class currentClass = state.getClass();
        while ( currentClass != null )
        {
            if ( currentClass.getSimpleName().equalsIgnoreCase( "Egg" ) )
            {
                exchange = true;
                break;
            }
            else if ( currentClass.getSimpleName().equalsIgnoreCase( "Nestling" ) )
            {
                exchange = true;
                break;
            }
            currentClass = currentClass.getSuperclass();
        }

        if ( exchange )
            this.state = this.state.changeState();
    }

    /**
     * Sets the state only once; later calls keep the first state and return false.
     */
    public boolean initialiseState ( AgentState state )
    {
        if ( this.state == null )
        {
            this.state = state;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * ready holds the world date of the last reset. If ready is day 5 and the world is on day 6,
     * the state resets and ready becomes day 6; a second call on day 6 compares equal and does
     * nothing.
     */
    public final void resetState ()
    {
        if ( ready.compareTo( World.getDate() ) < 0 )
        {
            this.ready = World.getDate();
            this.state.reset();
        }
    }
}
