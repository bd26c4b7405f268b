package com.velvino.lguklaprojectoffln;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/** The screen tests: each job's test runs over every section's screen, opened from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> sections()
    {
        return Screen.sections();
    }

    private final String section;
    protected Screen screen;

    protected ScreenTest(String section)
    {
        this.section = section;
    }

    @Before
    public void open() throws Exception
    {
        screen = new Screen(section);
    }

    @After
    public void leave()
    {
        screen.close();
    }
}
