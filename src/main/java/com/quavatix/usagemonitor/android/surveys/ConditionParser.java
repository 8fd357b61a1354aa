/*
 * Decides whether a survey condition holds. The text is split at "||" and "&&" into alternating
 * term and operator tokens, each term is replaced by "true" or "false", and the list is then
 * folded left to right. A term names a question with f('id') and either tests whether an answer id
 * was given (via get() or inc('...')) or compares the number of answers using size(). The
 * constructor tokenises once, and isConditionTrue rewrites that same token list in place.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ConditionParser
{
	/**
	 * Parses a condition made of terms joined by || and &&.
	 * Terms are evaluated first, then combined strictly left to right (no operator precedence).
	 */

	protected final SurveyInstance mSurveyInstance;

	/**
	 * tokenise always leaves an odd count of at least one: term, operator, term, and so on.
	 */
	private final List<String> tokens;

	public ConditionParser(SurveyInstance surveyInstance, String conditionText)
	{
		mSurveyInstance = surveyInstance;

		tokens = new ArrayList<>();

		// Convert the condition text into token parts
		tokenise(conditionText);
	}

	final boolean isConditionTrue()
	{
		boolean result = false;

		// First pass: evaluate each token term and convert token string conditions to true/false
		for(int i = 0; i < tokens.size(); i++)
		{
			String term =  tokens.get(i);

			if (!term.equals( "||") && !term.equals("&&" ))
			{
				boolean okay = evaluate(term);

				// Replace
				tokens.set(i, Boolean.toString(okay));
			}
		}

		logTokens("ConditionParser conditionIsTrue initial results");

		// Second pass: convert all tokens to a final result
		while (tokens.size() >= 3)
		{
			// Each round folds the first three tokens into one. For example, [true, ||, false, &&,
			// false] becomes [true, &&, false] and then [false], where operator precedence would
			// have given true.
			String condition1 = tokens.get(0);
			String combineType = tokens.get(1);
			String condition2 = tokens.get(2);

			// We support AND or OR (&& || )
			boolean combinedResult = false;

			if (combineType.equals( "||"))
			{
				if (condition1.equals( "true") || condition2.equals( "true"))
					combinedResult = true;
			}
			else
			{
				if (condition1.equals("true") && condition2.equals("true"))
					combinedResult = true;
			}

			// Removing index 0 twice drops the left term and the operator, leaving the right
			// term's slot to hold the combined result.
			tokens.remove(0);
			tokens.remove(0);
			tokens.set(0, Boolean.toString(combinedResult));
		}

		if (tokens.size() == 1)
		{
			// Final result
			String token1 =  tokens.get(0);
			result = Boolean.parseBoolean(token1);

			RMLog.logV("Condition parser - final result " + result);
		}
		else
		{
			RMLog.logE("Condition parser - error; incorrect number of tokens "+tokens.size());
		}

		return result;
	}

	/**
	 * Called once per term from isConditionTrue. A subclass can override it to evaluate terms
	 * differently.
	 */
	protected boolean evaluate(String expression)
	{
		return evaluateTerm(expression);
	}

	private void tokenise(String originalText)
	{
		String text = originalText;

		while (true)
		{
			int indexOperator = findNextOperator( text);

			if (indexOperator != -1)
			{
				// An operator at the very end cannot be split off; stop here
				if (indexOperator + 2  >= text.length())
					break;

				String condition = text.substring(0, indexOperator);
				String combineType = text.substring( indexOperator, indexOperator + 2);
				// Scanning continues after the operator. For example, "a || b && c" yields "a" and
				// "||", then scans " b && c".
				text = text.substring( combineType.length() + indexOperator);

				tokens.add(condition.trim());
				tokens.add(combineType.trim());

			}
			else break;

		}

		// The text after the last operator becomes the final term. If an operator sits at the very
		// end, as in "a ||", the whole remainder including "||" becomes one term.
		tokens.add(text.trim());

		// Output the tokenise parts
		logTokens("ConditionParser Tokeniser results");
	}

	private void logTokens(String prefix)
	{
		RMLog.logV(prefix);
		for (String token : tokens)
		{
			RMLog.logV("Token: " + token);
		}
	}

	private int findNextOperator(String text)
	{
		// Returns whichever of the two operators comes first, or -1 when neither occurs.
		int index1 = text.indexOf( "||");
		int index2 = text.indexOf("&&");
		if (index1 == -1)
		{
			return index2;
		}
		else if (index2 == -1)
		{
			return index1;
		}
		else
		{
			return Math.min(index1,index2);
		}
	}

	private boolean evaluateTerm(String expression)
	{
		// A term without f('...') is false. Otherwise get() is checked first, then inc(', then
		// size().
		String fromQuestionId = extractQuestionId(expression);

		if (fromQuestionId != null)
		{
			// Second find the answer id and check if the answer was selected
			String answerId = extractGetQuestionId(expression);

			if (answerId != null)
			{
				return hasAnswer( fromQuestionId, answerId);
			}
			else if (expression.contains("inc('"))
			{
				answerId = extractIncQuestionId(expression);

				if (answerId != null)
				{
					return hasAnswer( fromQuestionId, answerId);
				}
			}
			else if (expression.contains("size()"))
			{
				return checkAnswerCount( fromQuestionId, expression);
			}
		}

		return false;
	}

	private boolean checkAnswerCount(String fromQuestionId, String expression)
	{
		List<SurveyAnswerInstance> answers = mSurveyInstance.getQuestionInstance(fromQuestionId).getAnswers();

		try
		{
			// "==" is tested first. "<" is excluded when "<=" is present, and ">=" is tested
			// before ">", so the two-character operators are not read as single ones.
			if (expression.contains("=="))
			{
				int size = extractSecondInteger( expression, "==");
				return (answers.size() == size);
			}
			else if (expression.contains("<") && !expression.contains("<="))
			{
				int size = extractSecondInteger(expression,"<");
				return (answers.size() < size);
			}
			else if (expression.contains("<="))
			{
				int size = extractSecondInteger(expression,"<=");
				return (answers.size() <= size);
			}
			else if (expression.contains(">="))
			{
				int size = extractSecondInteger(expression,">=");
				return (answers.size() >= size);
			}
			else if (expression.contains(">"))
			{
				int size = extractSecondInteger(expression,">");
				return (answers.size() > size);
			}
		}
		catch (Exception e)
		{
			RMLog.logE("ConditionParser: failed to parse size() ("+expression+") : "+e.toString());
		}

		// Reached when no operator matches or extraction throws, so the term counts as false.
		RMLog.logE("ConditionParser: failed to parse size() ("+expression+")");
		return false;
	}

	private int extractSecondInteger(String expression, String delimeter) throws Exception
    {
        // StringTokenizer treats each character of the delimiter as a separator. So "f('q').size()
        // <= 3" with "<=" splits into "f('q').size() " and " 3", giving 3; any other token count
        // throws.
        StringTokenizer tokens = new StringTokenizer(expression, delimeter);
        int numberOfTokens = tokens.countTokens();
        if (numberOfTokens == 2)
        {
            tokens.nextToken();
            String secondToken = tokens.nextToken().trim();
            return Integer.parseInt(secondToken);
        }
        else
        {
            throw new Exception("extractSecondIntegerFromExpression failed");
        }
    }

    /**
     * True if any recorded answer for the question has exactly this answer id. Answers with a null
     * id are skipped.
     */
    private boolean hasAnswer(String fromQuestionId, String answerId)
    {
		List<SurveyAnswerInstance> answers = mSurveyInstance.getQuestionInstance(fromQuestionId).getAnswers();

		for (SurveyAnswerInstance answer : answers)
		{
			String checkId = answer.getAnswerId();

			// Match the answer id against the answers given
			if ((checkId != null) && checkId.equals( answerId))
			{
				return true;
			}
		}

		return false;
    }

	private String extractQuestionId(String expression)
	{
		String symbolF = "f('";
		int index = expression.indexOf(symbolF);

		if (index != -1)
		{
			// The first quote found is the one inside "f('" itself, so the id runs to the next
			// quote; for example, "f('Q3')" gives Q3.
			int indexStart = expression.indexOf('\'',  index);
			if (indexStart != -1)
			{
				indexStart++;
				int indexStop = expression.indexOf('\'',  indexStart);
				if (indexStop != -1)
				{
					return expression.substring( indexStart, indexStop);
				}
			}
		}

		return null;
	}

	private String extractGetQuestionId(String expression)
	{
		String symbolGet = "get()";
		int index = expression.indexOf(symbolGet);

		if (index != -1)
		{
			// Takes the first quoted text after "get()"; for example, "f('Q3').get() == 'A2'"
			// gives A2.
			int indexStart = expression.indexOf('\'',  index);
			if (indexStart != -1)
			{
				indexStart++;
				int indexStop = expression.indexOf('\'',  indexStart);
				if (indexStop != -1)
				{
					return expression.substring( indexStart, indexStop);
				}
			}
		}

		return null;
	}

	private String extractIncQuestionId(String expression)
	{
		String symbolInc = "inc('";
		int index = expression.indexOf(symbolInc);

		if (index != -1)
		{
			// The first quote found belongs to "inc('", so "inc('A2')" gives A2.
			int indexStart = expression.indexOf('\'',  index);
			if (indexStart != -1)
			{
				indexStart++;
				int indexStop = expression.indexOf('\'',  indexStart);
				if (indexStop != -1)
				{
					return expression.substring( indexStart, indexStop);
				}
			}
		}

		return null;
	}
}
